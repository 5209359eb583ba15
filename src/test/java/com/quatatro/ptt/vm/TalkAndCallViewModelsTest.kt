/*
 * Exercises push-to-talk floor control, the emergency broadcast, transmit protection and direct
 * calls through PttViewModel and DirectCallViewModel. Both are built from their generated
 * factories over an AppGraph for the app's user, with Peer objects as other users, all on one
 * StubServer per class. Every PttLiveKitManager made by manager() is recorded so that tearDown can
 * disconnect it, together with presence, after each test. Most tests start with enteredChannel,
 * which creates a private channel, lets the peer join it and waits until the room is ready and
 * listening. The peer's own acquire call then shows on the server who holds the floor.
 */
package com.quatatro.ptt.vm

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.viewModelScope
import com.quatatro.ptt.data.DirectCallSocketRepository_Factory
import com.quatatro.ptt.data.location.EmergencyLocationProvider
import com.quatatro.ptt.data.livekit.PttLiveKitManager
import com.quatatro.ptt.data.livekit.PttLiveKitManager_Factory
import com.quatatro.ptt.di.PttModule_ProvideLiveKitUrlFactory
import com.quatatro.ptt.testing.AppGraph
import com.quatatro.ptt.testing.StubServer
import com.quatatro.ptt.testing.awaitMain
import com.quatatro.ptt.util.PttVibrator
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Talking in a channel, the emergency broadcast and a direct call, through PttViewModel and
 * DirectCallViewModel with the real manager on the LiveKit stand-in and the replacement server.
 */
@RunWith(RobolectricTestRunner::class)
class TalkAndCallViewModelsTest {
    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic fun start() { server = StubServer() }
        @AfterClass @JvmStatic fun stop() { server.close() }
    }

    private val graph = AppGraph(server)
    /**
     * Holds every manager the test made, in creation order; the app's own manager is made first,
     * so tests reach it with single() or first().
     */
    private val managers = mutableListOf<PttLiveKitManager>()

    /**
     * Disconnecting every manager and the presence connection after each test keeps rooms and
     * sockets from one test from lasting into the next.
     */
    @After fun tearDown() = runBlocking {
        managers.forEach { it.disconnect() }
        graph.presence.disconnect()
    }

    /**
     * By default the manager acts for the app's user; passing a peer's repository gives a manager
     * that joins rooms as that peer.
     */
    private fun manager(ptt: com.quatatro.ptt.data.PttRepository = graph.ptt) =
        PttLiveKitManager_Factory.newInstance(graph.app, PttModule_ProvideLiveKitUrlFactory.provideLiveKitUrl(), ptt)
            .also { managers += it }

    /** The app's user in a channel with [peer], its PttViewModel entered and ready. */
    private fun enteredChannel(peer: AppGraph.Peer): Pair<String, PttViewModel> {
        graph.signIn()
        // The channel is private and the peer joins it with its invite code, so exactly these two
        // users are members.
        val groupId = runBlocking { graph.groups.create("Talk", isPublic = false, transmitProtectionSeconds = null) }
            .also { runBlocking { peer.groups.joinByCode(it.inviteCode!!) } }.id
        val vm = PttViewModel_Factory.newInstance(graph.app, graph.ptt, manager(), PttVibrator(graph.app), graph.tokens)
        vm.onEnter(groupId)
        // Both conditions are needed before a press: the room must be ready for push-to-talk and
        // the view model must be listening.
        awaitMain { vm.isRoomReadyForPtt(groupId) && vm.state.value == PttUiState.Listening }
        return groupId to vm
    }

    @Test
    fun aPressTakesTheFloorAndOpensTheMicrophoneAndTheReleaseGivesBothBack() {
        val peer = graph.Peer()
        val (groupId, vm) = enteredChannel(peer)
        // enteredChannel made exactly one manager, the one holding the app's microphone.
        val mic = managers.single()

        vm.onPress()
        awaitMain { vm.localPttActive.value }
        assertEquals(PttUiState.Speaking, vm.state.value)
        assertTrue(mic.isLocalMicrophonePublishing(groupId))
        // The peer's acquire fails while the app holds the floor, which shows that the server
        // granted the floor to the app.
        assertFalse(runBlocking { peer.ptt.acquire(groupId) }.ok)

        vm.onRelease()
        awaitMain { vm.state.value == PttUiState.Listening }
        assertFalse(vm.localPttActive.value)
        assertFalse(mic.isLocalMicrophonePublishing(groupId))
        // After the release the floor is free on the server again, so the peer's acquire succeeds.
        assertTrue(runBlocking { peer.ptt.acquire(groupId) }.ok)
    }

    @Test
    fun leavingWhileTalkingGivesTheFloorBack() {
        val peer = graph.Peer()
        val (groupId, vm) = enteredChannel(peer)
        vm.onPress()
        awaitMain { vm.localPttActive.value }

        var left = false
        // onLeave runs in the view model's own scope, and the flag set once it returns lets
        // awaitMain wait until leaving has finished.
        vm.viewModelScope.launch { vm.onLeave(); left = true }
        awaitMain { left }
        assertEquals(PttUiState.Idle, vm.state.value)
        assertTrue(runBlocking { peer.ptt.acquire(groupId) }.ok)
    }

    @Test
    fun aPressIsRefusedWhileAnotherUserHoldsTheFloor() {
        val peer = graph.Peer()
        val (groupId, vm) = enteredChannel(peer)
        // The peer takes the floor first, so the app's press meets a floor that is already held.
        assertTrue(runBlocking { peer.ptt.acquire(groupId) }.ok)

        vm.onPress()
        awaitMain { vm.state.value is PttUiState.Failed }
        assertTrue((vm.state.value as PttUiState.Failed).reason.contains("麦已被占"))
        assertFalse(vm.localPttActive.value)
        assertFalse(managers.single().isLocalMicrophonePublishing(groupId))
        // The busy-floor failure clears by itself, and the next press is taken again.
        awaitMain { vm.state.value == PttUiState.Idle }
        // The peer gives the floor back, so the next press must succeed.
        runBlocking { peer.ptt.release(groupId) }
        vm.onPress()
        awaitMain { vm.localPttActive.value }
    }

    @Test
    fun anEmergencyIsBroadcastToTheRoomAndEnded() {
        val peer = graph.Peer()
        val (groupId, vm) = enteredChannel(peer)
        // A second manager, acting as the peer, joins the same room so that it can observe the
        // emergency the app broadcasts.
        val listener = manager(peer.ptt)
        runBlocking { listener.connectAsSpeaker(peer.ptt.speakerToken(groupId), groupId) }
        val me = runBlocking { graph.tokens.userIdFlow.first() }

        shadowOf(graph.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The fix time of 1,000 ms after the epoch is one second, which is why the provider
        // reports capturedAt as 1970-01-01T00:00:01Z.
        shadowOf(graph.app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 25.03; longitude = 121.56; time = 1_000 },
        )
        val location = EmergencyLocationProvider(graph.app).lastKnownLocationOrNull()
        assertEquals("1970-01-01T00:00:01Z", location?.capturedAt)
        // This view model carries the REST side of the emergency, and its state records the TTL
        // that the server returns.
        val alert = OwnerExitViewModel_Factory.newInstance(graph.groups, graph.tokens, graph.app)

        // As the room's emergency slide does: the room hears it over LiveKit, the server over REST.
        vm.triggerEmergency(location)
        alert.emergency(groupId, location)
        assertTrue(vm.emergencyMode.value)
        // Waits for all three effects together: the listener has received the event, the app holds
        // the floor, and the server has answered.
        awaitMain { listener.remoteEmergencyEvent.value != null && vm.localPttActive.value && alert.state.value.lastEmergencyTtl != null }
        assertEquals(groupId to me, listener.remoteEmergencyEvent.value!!.let { it.groupId to it.userId })
        assertEquals(60, alert.state.value.lastEmergencyTtl)

        vm.cancelEmergency()
        assertFalse(vm.emergencyMode.value)
        // Ending the emergency clears the event on the listener's side and returns the app to
        // listening, with its microphone off.
        awaitMain { listener.remoteEmergencyEvent.value == null && vm.state.value == PttUiState.Listening }
        // first() is the app's manager, made in enteredChannel before the listener's.
        assertFalse(managers.first().isLocalMicrophonePublishing(groupId))
    }

    /** [peer], owner of a channel the app's user is in, rings the app's DirectCallViewModel. */
    private inner class IncomingCall {
        val peer = graph.Peer()
        /**
         * The app's user signs in before the peer creates the channel, and its user id is the one
         * the peer calls. Property initializers run in declaration order, so the view model exists
         * before the call is placed.
         */
        private val me = graph.signIn().userId
        val group = runBlocking { peer.groups.create("Calls", isPublic = false, transmitProtectionSeconds = null) }
            .also { runBlocking { graph.groups.joinByCode(it.inviteCode!!) } }
        val vm = DirectCallViewModel_Factory.newInstance(
            graph.groups, graph.ptt, DirectCallSocketRepository_Factory.newInstance(graph.presence), graph.tokens,
            manager(), PttVibrator(graph.app),
        )
        val call = run {
            // Waits until the presence connection has connected at least once, so the
            // incoming-call event is not sent before anything listens for it.
            awaitMain { graph.presence.connectionEvents.value > 0 }
            runBlocking { peer.groups.createDirectCall(group.id, me) }.call
                .also { awaitMain { vm.state.value is DirectCallUiState.Incoming } }
        }
        /**
         * Asks the server from the peer's side; the result is null once no call is active.
         */
        fun serverCall() = runBlocking { peer.groups.activeDirectCall() }?.call
    }

    @Test
    fun aDirectCallIsStartedAcceptedAndEndedBetweenTwoUsers() = with(IncomingCall()) {
        vm.acceptIncoming()
        awaitMain { serverCall()?.state == "accepted" }
        assertTrue(vm.state.value is DirectCallUiState.Connecting)
        runBlocking { peer.ptt.speakerToken(call.conversationId, call.callId) } // the caller joins the call's room
        awaitMain { vm.state.value is DirectCallUiState.Active }
        // The active state carries the call id, the conversation, the caller's name and the
        // channel to return to.
        assertEquals(DirectCallUiState.Active(call.callId, call.conversationId, call.callerName, group.id), vm.state.value)
        assertTrue(managers.single().isRoomReadyForPtt(call.conversationId))

        vm.endActive()
        awaitMain { vm.state.value is DirectCallUiState.Returning && serverCall() == null }
        // The view model stays in Returning until the return to the channel is completed, and only
        // then does it become Idle.
        vm.completeChannelReturn(group.id)
        assertEquals(DirectCallUiState.Idle, vm.state.value)
        assertNull(runBlocking { graph.groups.activeDirectCall() })
    }

    @Test
    fun aRejectedCallEndsOnBothSides() = with(IncomingCall()) {
        vm.rejectIncoming()
        // The caller's "rejected" event may land first; the callee's own reject has the last word.
        awaitMain { (vm.state.value as? DirectCallUiState.Ended)?.reason == "rejected_by_me" }
        assertNull(serverCall())
    }

    @Test
    fun transmitProtectionWarnsThenReleasesTheFloor() {
        val peer = graph.Peer()
        val (groupId, vm) = enteredChannel(peer)
        // Sets a 60-second limit on a single transmission.
        vm.setTransmitProtectionSeconds(60)
        vm.onPress()
        awaitMain { vm.localPttActive.value }

        // At 56 seconds the limit of 60 has not been reached: the warning is on and the app is
        // still speaking. Five more seconds take it to 61, past the limit, and the floor is
        // released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(56))
        assertTrue(vm.transmitProtectionWarning.value)
        assertEquals(PttUiState.Speaking, vm.state.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        awaitMain { vm.state.value == PttUiState.Listening }
        assertFalse(managers.single().isLocalMicrophonePublishing(groupId))
        // The floor was freed on the server, not only locally, because the peer can now take it.
        assertTrue(runBlocking { peer.ptt.acquire(groupId) }.ok)
    }
}
