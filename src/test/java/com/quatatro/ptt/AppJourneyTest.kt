package com.quatatro.ptt

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import com.quatatro.ptt.testing.AppDriver
import com.quatatro.ptt.testing.AppGraph
import com.quatatro.ptt.testing.StubServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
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
        @BeforeClass @JvmStatic fun start() {
            server = StubServer()
            System.setProperty("ptt.livekitUrl", server.baseUrl.replace("http://", "ws://"))
        }
        @AfterClass @JvmStatic fun stop() {
            server.close()
            System.clearProperty("ptt.livekitUrl")
        }
    }

    private fun AppDriver.signIn(address: String) {
        click("我已阅读并同意用户协议和隐私政策")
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val app = AppDriver()
        app.signIn(AppGraph.newAddress())
        app.click("开始对讲")
        app.click("新建频道")
        app.type("频道名称", "夜班车队")
        app.click("创建并进入")

        app.find("已连接 · 1/1 在线")
        app.touch("ptt-ring", MotionEvent.ACTION_DOWN)
        app.find("我正在讲话")
        app.touch("ptt-ring", MotionEvent.ACTION_UP)
        app.find("当前无人发言")

        val groupCode = app.texts().let { it[it.indexOf("频道码") + 1] }
        app.click("更多")
        app.click("退出登录")
        app.find("确认退出登录？")
        app.click("退出登录")
        app.find("获取验证码")

        // Another user opens the channel's invite link and signs in: the group list previews it.
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://ptt-invite.example/invite/g/$groupCode")))
        app.signIn(AppGraph.newAddress())
        app.find("收到频道邀请")
        app.find("「夜班车队」")
    }
}
