package com.quatatro.ptt.ui.message

import com.quatatro.ptt.data.dto.MessageDto

/// 留言条的轻量状态模型——每条留言独立求值。
sealed interface MessageItemCase {
    /// 普通在线发送。
    data class Online(val message: MessageDto) : MessageItemCase
    /// 离线分发——收件人当前不在线。
    data class Offline(val message: MessageDto) : MessageItemCase
    /// 一次发出 >= 2 条离线留言。
    data class MultiOffline(val messages: List<MessageDto>) : MessageItemCase
    /// 去重后的重复发送。
    data class Dedupe(val message: MessageDto) : MessageItemCase
}
