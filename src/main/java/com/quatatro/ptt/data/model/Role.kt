/*
 * Privilege roles, ordered from most to least privileged, each with a stored string value.
 */
package com.quatatro.ptt.data.model

/** Role values (privilege descending). */
enum class Role(val value: String) {
    PlatformAdmin("platform_admin"),
    TenantAdmin("tenant_admin"),
    ChannelAdmin("channel_admin"),
    Member("member");

    companion object {
        /**
         * Matches the exact string, case included; unknown values give null.
         */
        fun fromValue(value: String): Role? =
            entries.find { it.value == value }
    }
}
