/*
 * Exercises the channel view models against a StubServer shared by the class: the list view
 * model's load, create, join by code and by invite link, and leave; an invite preview that fails;
 * saving channel settings from the detail view model; listing and approving join requests; and
 * changing a member's role. Each test signs the graph's user in first. Where a second user is
 * needed, a Peer either owns channels for the user to join or joins the user's channels. Most
 * steps call a view model and then use awaitMain until its state flow shows the result.
 */
package com.quatatro.ptt.vm

import com.quatatro.ptt.navigation.InviteLinkKind
import com.quatatro.ptt.navigation.PendingInvite
import com.quatatro.ptt.testing.AppGraph
import com.quatatro.ptt.testing.StubServer
import com.quatatro.ptt.testing.awaitMain
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The channel view models against the replacement server: list, create, join, settings, requests, roles. */
@RunWith(RobolectricTestRunner::class)
class GroupViewModelsTest {
    /**
     * One server process is shared by all tests, so each test relies on fresh addresses and new
     * channels to avoid interfering with the others.
     */
    companion object {
        private lateinit var server: StubServer
        @BeforeClass @JvmStatic fun start() { server = StubServer() }
        @AfterClass @JvmStatic fun stop() { server.close() }
    }

    /**
     * Built per test instance, after start has assigned the server.
     */
    private val graph = AppGraph(server)

    /**
     * Runs after every test, disconnecting the graph's presence.
     */
    @After fun closeSocket() = graph.presence.disconnect()

    /**
     * Null unless the state is Success, so waiting for an empty list waits for a successful load
     * rather than just any state.
     */
    private fun GroupListViewModel.groupIds() = (state.value as? GroupListUiState.Success)?.groups?.map { it.id }

    @Test
    fun channelListLoadsCreatesJoinsByCodeAndByInviteLinkAndLeaves() {
        graph.signIn()
        val peer = graph.Peer()
        // The peer owns two private channels; the first is joined by its code and the second
        // through the invite-link flow.
        val byCode = runBlocking { peer.groups.create("ByCode", isPublic = false, transmitProtectionSeconds = null) }
        val byLink = runBlocking { peer.groups.create("ByLink", isPublic = false, transmitProtectionSeconds = null) }
        val vm = GroupListViewModel_Factory.newInstance(graph.app, graph.groups, graph.presence, graph.tokens)
        // A freshly signed-in user has no channels, so a successful load gives an empty list.
        awaitMain { vm.groupIds() == emptyList<String>() }

        var created: String? = null
        // The callback receives the new channel's id; afterwards the list must hold exactly that
        // id.
        vm.createGroup("Mine", isPublic = false, transmitProtectionSeconds = null) { created = it }
        awaitMain { created != null }
        assertEquals(listOf(created), vm.groupIds())
        // A refused create keeps the loaded list and reports the failure beside it.
        vm.createGroup("x".repeat(33), isPublic = false, transmitProtectionSeconds = null) {}
        awaitMain { vm.leaveError.value != null }
        assertEquals("创建失败，请重试", vm.leaveError.value)
        assertEquals(listOf(created), vm.groupIds())

        var joined: String? = null
        vm.joinByCode(byCode.inviteCode!!) { joined = it }
        // Waits for both the callback and a list of size 2, so the test sees the join result and
        // the refreshed list together.
        awaitMain { joined != null && vm.groupIds()?.size == 2 }
        assertEquals(byCode.id, joined)

        val invite = PendingInvite(InviteLinkKind.GROUP_CODE, byLink.inviteCode!!)
        vm.previewInviteLink(invite)
        // The preview must reach Ready, carrying the channel's name and a member count of 1, the
        // peer alone.
        awaitMain { vm.inviteLinkConfirmState.value is InviteLinkConfirmState.Ready }
        val ready = vm.inviteLinkConfirmState.value as InviteLinkConfirmState.Ready
        assertEquals("ByLink", ready.preview.name)
        assertEquals(1, ready.preview.memberCount)
        var accepted: String? = null
        // Confirming joins the channel; afterwards the list holds 3 channels and the confirm state
        // is back to Idle.
        vm.confirmInviteLink(onJoined = { accepted = it }, onPending = {})
        awaitMain { accepted != null && vm.groupIds()?.size == 3 }
        assertEquals(byLink.id, accepted)
        assertEquals(InviteLinkConfirmState.Idle, vm.inviteLinkConfirmState.value)

        // Leaving byCode drops the list to 2, leaving the created channel and byLink.
        vm.leaveGroup(byCode.id)
        awaitMain { vm.groupIds()?.size == 2 }
        assertEquals(setOf(created, byLink.id), vm.groupIds()!!.toSet())
    }

    @Test
    fun anUnknownInviteIsShownAsUnavailable() {
        graph.signIn()
        val vm = GroupListViewModel_Factory.newInstance(graph.app, graph.groups, graph.presence, graph.tokens)
        // An invite code that the test treats as unknown; the preview must end in Error with
        // invitationUnavailable set.
        vm.previewInviteLink(PendingInvite(InviteLinkKind.GROUP_CODE, "000000"))
        awaitMain { vm.inviteLinkConfirmState.value is InviteLinkConfirmState.Error }
        assertTrue((vm.inviteLinkConfirmState.value as InviteLinkConfirmState.Error).invitationUnavailable)
    }

    @Test
    fun channelSettingsAreSavedFromTheDetail() {
        graph.signIn()
        val group = runBlocking { graph.groups.create("Before", isPublic = false, transmitProtectionSeconds = null) }
        val vm = GroupDetailViewModel_Factory.newInstance(graph.app, graph.groups, graph.tokens)
        vm.load(group.id)
        awaitMain { vm.state.value is GroupDetailUiState.Success }

        // Each changed setting is paired with its own Changed flag set to true; the emergency
        // values travel under emergencyPolicyChanged.
        vm.updateChannelSettings(
            group.id, "After", isPublic = true, transmitProtectionSeconds = 60,
            emergencyEnabled = true, emergencyMaxSeconds = 120, emergencyPolicyChanged = true,
            joinPolicy = "approval", joinPolicyChanged = true,
            directCallPolicy = "all_members", directCallPolicyChanged = true,
        )
        awaitMain { vm.settingsSaved.value != null }
        assertEquals("频道设置已保存", vm.settingsSaved.value)
        // Reads the group back from the server; the view model's Success state must equal this
        // copy, so the view model updated its state after saving.
        val saved = runBlocking { graph.groups.getDetail(group.id).group }
        assertEquals((vm.state.value as GroupDetailUiState.Success).data.group, saved)
        // Compares the saved values for name, visibility, protection seconds, emergency maximum,
        // join policy and direct-call policy.
        assertEquals(listOf("After", true, 60, 120, "approval", "all_members"),
            listOf(saved.name, saved.isPublic, saved.transmitProtectionSeconds, saved.emergencyMaxSeconds, saved.joinPolicy, saved.directCallPolicy))
    }

    @Test
    fun aJoinRequestIsListedAndApproved() = runBlocking {
        graph.signIn()
        // With the approval join policy, the peer's join by code only comes back pending.
        val group = graph.groups.create("Reviewed", isPublic = false, transmitProtectionSeconds = null, joinPolicy = "approval")
        val peer = graph.Peer()
        assertTrue(peer.groups.joinByCodeResult(group.inviteCode!!).pending)
        val vm = GroupShareViewModel_Factory.newInstance(graph.app, graph.groups)

        // single() fails unless exactly one request is listed, and that request must come from the
        // peer.
        val request = vm.listJoinRequests(group.id).single()
        assertEquals(peer.userId, request.applicantId)
        vm.approveJoinRequest(group.id, request.id)
        assertTrue(graph.groups.isMember(group.id, peer.userId))
        // After approval, no request may still be pending, although the approved one can remain in
        // the list under another status.
        assertTrue(vm.listJoinRequests(group.id).none { it.status == "pending" })
    }

    @Test
    fun theOwnerMakesAMemberAnAdmin() {
        graph.signIn()
        val group = runBlocking { graph.groups.create("Roles", isPublic = false, transmitProtectionSeconds = null) }
        val peer = graph.Peer()
        // The peer joins, so the member list should reach 2: the owner and the peer.
        runBlocking { peer.groups.joinByCode(group.inviteCode!!) }
        val vm = MembersViewModel_Factory.newInstance(graph.groups, graph.tokens, graph.presence)
        vm.load(group.id)
        awaitMain { (vm.state.value as? MembersUiState.Success)?.members?.size == 2 }

        // The change is checked through the view model's reloaded members, by the peer's role.
        vm.changeRole(group.id, peer.userId, "admin")
        awaitMain {
            (vm.state.value as? MembersUiState.Success)?.members?.firstOrNull { it.userId == peer.userId }?.role == "admin"
        }
        // After the role change, the Success state must carry no direct-call notice.
        assertEquals(null, (vm.state.value as MembersUiState.Success).directCallNotice)
    }
}
