/*
 * Checks that InviteLinkParser.parse returns a PendingInvite for each of the three invite path
 * shapes on the expected https host, and null for anything else.
 */
package com.quatatro.ptt.navigation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class InviteLinkParserTest {
    private val host = "https://ptt-invite.example"

    @Test
    fun acceptsEachInvitePathKind() {
        assertEquals(PendingInvite(InviteLinkKind.CODE, "123456"), InviteLinkParser.parse("$host/invite/123456"))
        // Surrounding spaces and an explicit :443 are accepted, while other ports, schemes, hosts
        // and user info are refused below.
        assertEquals(PendingInvite(InviteLinkKind.GROUP_CODE, "654321"), InviteLinkParser.parse(" $host:443/invite/g/654321 "))
        val share = "ab".repeat(32)
        // The share value is 64 lowercase characters; the same value in uppercase is refused
        // below.
        assertEquals(PendingInvite(InviteLinkKind.SHARE, share), InviteLinkParser.parse("$host/invite/share/$share"))
    }

    @Test
    fun rejectsLinksOutsideTheInviteShape() {
        // Empty queries, over-long queries, fragments and percent-encoded digits are also refused.
        listOf(
            null,
            "",
            "http://ptt-invite.example/invite/123456",
            "https://other.example/invite/123456",
            "https://user@ptt-invite.example/invite/123456",
            "$host:8443/invite/123456",
            "$host/invite/123456#frag",
            "$host/invite/12345",
            "$host/invite/%31%32%33%34%35%36",
            "$host/invite/share/" + "AB".repeat(32),
            "$host/invite/123456?" ,
            "$host/invite/123456?x=" + "y".repeat(2_048),
        ).forEach { assertNull(it, InviteLinkParser.parse(it)) }
    }
}
