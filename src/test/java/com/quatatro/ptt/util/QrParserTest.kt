/*
 * Pins parseInviteQr's rules by example. A code after /invite/ is accepted under any scheme, or as
 * part of a plain path, and comes out upper-cased. A name query parameter is URL-decoded, with
 * plus read as a space, and is kept as written when its escapes are malformed. A bare code is
 * accepted once trimmed, and text without such a code gives null.
 */
package com.quatatro.ptt.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QrParserTest {
    @Test
    fun readsCodeAndDecodedNameFromInviteLinks() {
        assertEquals(
            QrParseResult.CodeWithName("AB12CD", "Team one"),
            parseInviteQr("https://any.example/invite/ab12cd?name=Team+one"),
        )
        // %zz is not a valid escape, so the name is returned unchanged instead of failing the
        // parse.
        assertEquals(QrParseResult.CodeWithName("123456", "%zz"), parseInviteQr("freetalker://invite/123456?name=%zz"))
        assertEquals(QrParseResult.CodeOnly("123456"), parseInviteQr("freetalker://invite/123456"))
        // A ten-character code is accepted, so codes in links are not limited to six characters.
        assertEquals(
            QrParseResult.CodeWithName("12345678AB", "Team"),
            parseInviteQr("https://any.example/invite/12345678ab?name=Team"),
        )
    }

    @Test
    fun acceptsPathsAndBareCodes() {
        assertEquals(QrParseResult.CodeOnly("ABCDEF12"), parseInviteQr("see /invite/abcdef12"))
        // Nine characters after a bare /invite/ path also pass, upper-cased.
        assertEquals(QrParseResult.CodeOnly("1234567AB"), parseInviteQr("see /invite/1234567ab"))
        // Spaces around a bare six-digit code are trimmed.
        assertEquals(QrParseResult.CodeOnly("654321"), parseInviteQr("  654321 "))
    }

    @Test
    fun rejectsTextWithoutAnInviteCode() {
        assertNull(parseInviteQr(""))
        // Five digits alone don't count as a code.
        assertNull(parseInviteQr("12345"))
        // Six digits surrounded by other words are rejected, so a bare code must make up the whole
        // trimmed text.
        assertNull(parseInviteQr("join 654321 now"))
    }
}
