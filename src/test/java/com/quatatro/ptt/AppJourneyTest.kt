package com.quatatro.ptt

import android.Manifest
import android.content.Intent
import android.app.Notification
import android.app.NotificationManager
import android.media.session.MediaSession
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.quatatro.ptt.vm.QrScanState
import com.quatatro.ptt.vm.QrScanVm
import android.view.MotionEvent
import com.quatatro.ptt.testing.AppDriver
import com.quatatro.ptt.testing.AppGraph
import com.quatatro.ptt.testing.StubServer
import com.google.firebase.messaging.FirebaseMessaging
import com.quatatro.ptt.push.PttFcmMessagingService
import com.quatatro.ptt.service.PttService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The program as its host starts it: MainActivity against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppJourneyTest {
    companion object {
        private lateinit var server: StubServer
        @BeforeClass @JvmStatic fun start() { server = StubServer() }
        @AfterClass @JvmStatic fun stop() { server.close() }
    }

    private val app by lazy {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        AppDriver()
    }
    /** The signed-in user's session (the app's token store) and other users, through the API. */
    private val graph by lazy { AppGraph(server) }

    @After fun close() = app.close()

    private fun AppDriver.signIn(address: String) {
        // A screen that is leaving stays composed while its transition runs: wait for one form.
        await { texts().count { it == "登录 / 注册" } == 1 }
        if (!isOn("我已阅读并同意用户协议和隐私政策")) click("我已阅读并同意用户协议和隐私政策")
        type("邮箱或登录名", address)
        click("获取验证码")
        find("验证码已发送", exact = false)
        type("6 位邮箱验证码", server.mailCode(address))
        click("登录")
        // A new account is offered a password first.
        click("稍后")
    }

    @Test
    fun signInTalkInANewGroupSignOutAndOpenAnInviteLink() {
        val address = AppGraph.newAddress()
        app.signIn(address)
        // The install's push token is registered for the account once.
        app.await { server.devices(address).length() > 0 }
        val device = server.devices(address).getJSONObject(0)
        assertEquals(FirebaseMessaging.getInstance().token.result, device.getString("pushToken"))
        assertEquals(1, device.getInt("registrations"))
        app.enterNewGroup()
        app.touch("ptt-ring", MotionEvent.ACTION_DOWN)
        app.find("我正在讲话")
        app.touch("ptt-ring", MotionEvent.ACTION_UP)
        app.find("当前无人发言")

        val groupCode = app.texts().let { it[it.indexOf("频道码") + 1] }
        app.click("更多")
        app.click("退出登录")
        app.click("退出登录")
        app.await { runBlocking { app.activity.tokenStore.tokenFlow.first() } == null }
        app.find("获取验证码")

        // Another user opens the channel's invite link and signs in: the group list previews it.
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://ptt-invite.example/invite/g/$groupCode")))
        // Taking the link builds the login form anew: wait for it before filling it in.
        app.find("登录后将继续加入邀请的频道")
        app.signIn(AppGraph.newAddress())
        app.find("收到频道邀请")
        app.find("「夜班车队」")
    }

    private fun AppDriver.enterNewGroup(fromTalkPreparation: Boolean = true) {
        if (fromTalkPreparation) click("开始对讲")
        click("新建频道")
        type("频道名称", "夜班车队")
        click("创建并进入")
        find("已连接 · 1/1 在线")
    }

    /** Opens the room's channel settings, and waits until the room, with its own 成员, has left. */
    private fun AppDriver.openChannelSettings() {
        click("更多")
        click("频道设置")
        await { texts().count { it == "成员" } == 1 }
    }

    /** Another user joins the signed-in user's only channel; returns them and the channel. */
    private fun peerJoinsTheChannel() = runBlocking {
        val group = graph.groups.listMyGroups().single()
        graph.Peer().also { it.groups.joinByCode(group.inviteCode!!) } to group
    }

    /** Delivers a push of [type] for [groupId] and hands its notification's tap to the running activity. */
    private fun AppDriver.tapPush(type: String, groupId: String) {
        val push = Intent("com.google.firebase.MESSAGING_EVENT").putExtra("type", type).putExtra("groupId", groupId)
        Robolectric.buildService(PttFcmMessagingService::class.java, push).create().startCommand(0, 1)
        val posted = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications.last()
        controller.newIntent(shadowOf(posted.contentIntent).savedIntent)
    }

    /** Waits until the app asks to start (or stop) PttService, and returns that intent. */
    private fun AppDriver.awaitPttService(stopped: Boolean = false): Intent {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        var found: Intent? = null
        await {
            found = generateSequence { if (stopped) application.nextStoppedService else application.nextStartedService }
                .lastOrNull { it.component?.className == PttService::class.java.name }
            found != null
        }
        return found!!
    }

    /** What the system does with a headset button: hands it to the active media session's callback. */
    private fun headsetButton(service: PttService, action: Int) {
        fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!
        val session = PttService::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }.get(service)!!
        val callback = session.field("mCallback").field("mCallback") as MediaSession.Callback
        callback.onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)))
    }

    @Test
    fun backgroundListeningFollowsTheRoomAndTheHeadsetButtonTalks() {
        app.signIn(AppGraph.newAddress())
        app.enterNewGroup()

        // The room keeps listening in the background: the host runs the service it started.
        val service = Robolectric.buildService(PttService::class.java, app.awaitPttService()).create().startCommand(0, 1).get()
        assertEquals("驾驶模式收听中", shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT))
        headsetButton(service, KeyEvent.ACTION_DOWN)
        app.find("我正在讲话")
        headsetButton(service, KeyEvent.ACTION_UP)
        app.find("当前无人发言")

        app.click("更多")
        app.click("停止守听并返回列表")
        app.click("返回列表")
        app.awaitPttService(stopped = true)

        app.click("夜班车队")
        app.awaitPttService()
        app.click("更多")
        app.click("退出登录")
        app.click("退出登录")
        app.awaitPttService(stopped = true)
        app.find("获取验证码")
    }

    @Test
    fun aJoinRequestNotificationTapOpensTheRequestsWhereHandledOnesLeaveTheList() {
        app.signIn(AppGraph.newAddress())
        app.click("开始对讲")
        val group = runBlocking { graph.groups.create("夜班车队", false, null, "approval") }
        repeat(3) { runBlocking { graph.Peer().groups.joinByCode(group.inviteCode!!) } }
        app.tapPush("join_request", group.id)
        app.find("审核频道加入申请。")
        app.find("待审核 3")
        app.click("同意")
        app.click("确定")
        app.find("待审核 2")
        app.click("拒绝")
        app.click("确定")
        app.find("待审核 1")
        // After a refresh, only the request still waiting comes back.
        app.click("刷新申请")
        app.find("刷新申请")
        assertEquals(listOf("待审核 1"), app.texts().filter { it.startsWith("待审核") })
    }

    @Test
    fun anApprovalTappedInARoomOpensTheApprovedChannel() {
        app.signIn(AppGraph.newAddress())
        app.enterNewGroup()
        val owner = graph.Peer()
        val other = runBlocking {
            val other = owner.groups.create("机场接送", false, null, "approval")
            graph.groups.joinByCode(other.inviteCode!!)
            owner.groups.approveJoinRequest(other.id, owner.groups.listJoinRequests(other.id).single().id)
            other
        }
        app.tapPush("join_approved", other.id)
        app.find("机场接送")
        app.find("已连接 · 1/2 在线")
    }

    @Test
    fun channelDetailOpensMembersDissolvesAndLeaves() {
        app.signIn(AppGraph.newAddress())
        app.enterNewGroup()
        app.openChannelSettings()
        app.click("成员")
        app.find("在线状态、讲话状态与管理员身份")
        app.click("‹")
        // Alone in it, the owner dissolves the channel.
        app.click("解散频道")
        app.click("确认解散")
        app.find("选择频道进入对讲，也可创建或加入频道")
        assertEquals(0, runBlocking { graph.groups.listMyGroups() }.size)

        // With another member, the server refuses the owner's leave; as an admin, the user leaves.
        app.enterNewGroup(fromTalkPreparation = false)
        val (peer, group) = peerJoinsTheChannel()
        app.openChannelSettings()
        app.click("退出频道")
        app.click("确认退出")
        app.find("频道主请先转让频道或解散频道")
        runBlocking { graph.groups.transferOwner(group.id, peer.userId) }
        app.click("退出频道")
        app.click("确认退出")
        app.find("选择频道进入对讲，也可创建或加入频道")
        assertEquals(listOf(peer.userId), runBlocking { peer.groups.listMembers(group.id) }.map { it.userId })
    }

    @Test
    fun anOwnerLeavesByTransferringTheChannel() {
        app.signIn(AppGraph.newAddress())
        app.enterNewGroup()
        val (peer, group) = peerJoinsTheChannel()
        app.click("更多")
        app.click("退出频道")
        app.click("转让频道主后退出")
        app.click("转让")
        app.click("确认转让")
        app.find("选择频道进入对讲，也可创建或加入频道")
        val detail = runBlocking { peer.groups.getDetail(group.id) }
        assertEquals(peer.userId, detail.group.ownerId)
        assertEquals(listOf(peer.userId), detail.members.map { it.userId })
    }

    @Test
    fun theScannerOpensWithTheCameraAllowedAndHandsBackAScannedInvite() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        app.signIn(AppGraph.newAddress())
        app.click("开始对讲")
        val code = runBlocking { graph.Peer().groups.create("机场接送", false, null).inviteCode!! }
        fun openScanner() {
            app.click("加入频道")
            app.click("扫码")
            app.click("扫一扫")
            app.find("将频道二维码放入框内，即可自动识别")
        }
        openScanner()
        app.click("返回")
        openScanner()
        // No camera opens here: the decoded text goes where the frame analyzer sends it.
        val preview = generateSequence(listOf<View>(app.activity.window.decorView)) { views ->
            views.flatMap { (it as? ViewGroup)?.children.orEmpty() }.takeIf { it.isNotEmpty() }
        }.flatten().filterIsInstance<PreviewView>().single()
        val scanner = ViewModelProvider(preview.findViewTreeLifecycleOwner() as ViewModelStoreOwner)[QrScanVm::class.java]
        // The analyzer hands over text only while the scanner is scanning.
        app.await { scanner.state.value is QrScanState.Scanning }
        scanner.onScannedText(code)
        app.find("「机场接送」")
        app.find("频道码 $code")
    }
}
