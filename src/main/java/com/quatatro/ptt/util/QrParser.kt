package com.quatatro.ptt.util

import java.net.URLDecoder

/**
 * The name is captured only when it directly follows the code and stops at '&' or whitespace.
 */
private val INVITE_PATTERN =
    Regex(
        """(?:https?://[^/\s]+|freetalker://)/?invite/([A-Z0-9]{6,12}|\d{6})(?:[?&]name=([^&\s]+))?""",
        RegexOption.IGNORE_CASE,
    )

// URL with "/invite/" but no host/scheme — e.g. someone pasted a path manually.
private val INVITE_NO_HOST_PATTERN =
    Regex("""/?invite/([A-Z0-9]{6,12}|\d{6})""", RegexOption.IGNORE_CASE)

private val BARE_CODE_PATTERN = Regex("""^(\d{6}|[A-Z0-9]{6,12})$""", RegexOption.IGNORE_CASE)

/**
 * Parse the text shown by an invite QR.
 *
 * Accepts:
 *  - `https://<host>/invite/{code}?name={urlencoded_group_name}` (name optional)
 *  - `freetalker://invite/{code}` custom deep link
 *  - `/invite/{code}` without host
 *  - a bare code (6 digits or 6–12 letters/digits)
 *
 * Returns the upper-cased invite code and, when present, the decoded group name.
 */
fun parseInviteQr(text: String): QrParseResult? {
    // Order matters: the full URL is tried first so the name is kept, and the anchored bare code
    // comes last.
    val t = text.trim()

    // Full URL or custom freetalker:// scheme
    INVITE_PATTERN.find(t)?.let { match ->
        val code = match.groupValues[1].uppercase()
        // An unmatched optional group yields an empty string, not null.
        val encodedName = match.groupValues[2]
        return if (encodedName.isNotEmpty()) {
            QrParseResult.CodeWithName(code, encodedName.tryDecode())
        } else {
            QrParseResult.CodeOnly(code)
        }
    }

    // URL without host
    INVITE_NO_HOST_PATTERN.find(t)?.let { m ->
        return QrParseResult.CodeOnly(m.groupValues[1].uppercase())
    }

    // Bare invite code
    BARE_CODE_PATTERN.matchEntire(t)?.let { m ->
        return QrParseResult.CodeOnly(m.groupValues[1].uppercase())
    }

    // Empty or unrecognised text ends here.
    return null
}

private fun String.tryDecode(): String = try {
    // Besides percent escapes, '+' becomes a space.
    URLDecoder.decode(this, "UTF-8")
} catch (_: IllegalArgumentException) {
    // Malformed percent-encoding — return raw rather than throw.
    this
}
