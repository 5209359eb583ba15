package com.quatatro.ptt.push

/**
 * FCM `data.type` → 动作决策（纯逻辑，无 Android 依赖）。
 *
 *  - WAKE_KEEPALIVE：须本机 startForegroundService(PttService)。
 *  - JOIN_*：频道申请/通过/拒绝/过期 系统通知，点击拉起 app。
 */
object PushMessageRouter {

    sealed interface Decision {
        /** 无需处理（未知 / 缺 type / 非本层关心的 type）。 */
        data object Ignore : Decision
        /** 弹频道申请/通知（点击拉起 app + 透传 type/groupId）。 */
        data class Notify(val type: String) : Decision
        /** 唤醒：起 PttService。 */
        data object WakeKeepAlive : Decision
    }

    const val TYPE_WAKE_KEEPALIVE = "WAKE_KEEPALIVE"

    private val NOTIFICATION_TYPES = setOf(
        "JOIN_REQUEST", "JOIN_APPROVED", "JOIN_REJECTED", "JOIN_EXPIRED",
    )

    fun decide(type: String?): Decision {
        // The type is uppercased first, so "join_request" becomes Notify("JOIN_REQUEST"). A null
        // type becomes empty and yields Ignore.
        val t = type?.uppercase().orEmpty()
        return when {
            t == TYPE_WAKE_KEEPALIVE -> Decision.WakeKeepAlive
            // Notify carries the uppercased type, which the service uses to pick its default title
            // and body.
            t in NOTIFICATION_TYPES -> Decision.Notify(t)
            else -> Decision.Ignore
        }
    }
}
