/*
 * Turns roles, platform IDs and group members into display text for the UI. Member names prefer a
 * trimmed remark. Failing that, the display name goes through safeResolvedDisplayName, which drops
 * blanks, user-id echoes and UUIDs, and masks phone-like digits. Speaker and initiator lookups
 * search a member list and fall back to fixed placeholder labels.
 */
package com.quatatro.ptt.ui.identity

import com.quatatro.ptt.data.dto.GroupMemberDto

object IdentityDisplay {
    fun roleLabel(role: String?): String {
        // Input is trimmed and lowercased, so " Owner " matches "owner"; null or unknown roles get
        // the same label as "member".
        return when (role?.trim()?.lowercase()) {
            "tenant_admin" -> "租户管理员"
            "platform_admin" -> "平台管理员"
            "admin" -> "管理员"
            "owner" -> "频道主"
            "channel_admin" -> "频道管理员"
            "member" -> "成员"
            else -> "成员"
        }
    }

    /**
     * 格式化平台 ID 为 4-4 分组。
     * - null 或空 → "生成中"
     * - 8 位数字 → "1234 5678"
     * - 其他纯数字 → 原样返回
     * - UUID / hex 等旧格式 → "待升级"
     */
    fun formatPlatformId(platformId: String?): String {
        val clean = platformId?.trim().orEmpty()
        if (clean.isBlank()) return "生成中"
        return when {
            // Exactly eight digits are split into two groups, e.g. "12345678" becomes "1234 5678";
            // other all-digit values such as "123" pass through unchanged.
            clean.matches(Regex("^\\d{8}$")) -> clean.chunked(4).joinToString(" ")
            clean.matches(Regex("^\\d+$")) -> clean
            else -> "待升级"
        }
    }

    fun memberDisplayName(member: GroupMemberDto?): String {
        val remark = member?.remark?.trim()
        if (!remark.isNullOrBlank()) return remark
        return safeResolvedDisplayName(member?.displayName, member?.userId) ?: "频道成员"
    }

    fun currentAccountDisplayName(member: GroupMemberDto?, accountDisplay: String?): String {
        if (member != null) return memberDisplayName(member)
        // With no member, the user id is null, so only the blank, UUID and phone checks apply.
        return safeResolvedDisplayName(accountDisplay, null) ?: "频道成员"
    }

    fun speakerDisplayName(members: List<GroupMemberDto>, speakerIdentity: String?): String {
        val identity = speakerIdentity?.trim().orEmpty()
        if (identity.isBlank()) return "频道成员"
        // The first member in list order whose userId, displayName or remark equals the identity
        // wins; later duplicates are ignored.
        val matched = members.firstOrNull {
            it.userId == identity || it.displayName == identity || it.remark == identity
        }
        return matched?.let(::memberDisplayName) ?: "频道成员"
    }

    fun emergencyInitiatorName(members: List<GroupMemberDto>, userId: String?): String {
        val id = userId?.trim().orEmpty()
        if (id.isBlank()) return "远端成员"
        return members.firstOrNull { it.userId == id }?.let(::memberDisplayName) ?: "远端成员"
    }

    private val UUID_PATTERN = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
    private val PHONE_PATTERN = Regex("^\\d{7,20}$")

    private fun safeResolvedDisplayName(value: String?, userId: String?): String? {
        val clean = value?.trim().orEmpty()
        if (clean.isBlank()) return null
        val rawUserId = userId?.trim().orEmpty()
        if (rawUserId.isNotBlank() && clean == rawUserId) return null
        if (clean.matches(UUID_PATTERN)) return null
        // 手机号显示为“前3位****后4位”，避免显示完整手机号。
        if (clean.matches(PHONE_PATTERN)) {
            // Keeps the first three and last four digits, e.g. "12345678901" becomes
            // "123****8901".
            return "${clean.take(3)}****${clean.takeLast(4)}"
        }
        return clean
    }
}
