/*
 * Validates logins as usernames or email-shaped strings.
 */
package com.quatatro.ptt.data

import kotlin.text.Regex

object LoginIdentifier {
    /**
     * A letter plus 3–23 letters, digits or underscores: 4–24 characters in total.
     */
    fun validName(raw: String): Boolean =
        Regex("^[A-Za-z][A-Za-z0-9_]{3,23}$").matches(raw.trim(' '))

    fun valid(raw: String): Boolean {
        val trimmed = raw.trim()
        return validName(raw) || Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(trimmed)
    }
}
