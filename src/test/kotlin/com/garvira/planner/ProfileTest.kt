/*
 * Covers the profile tab and the overlays reached from it (settings, legal text, invites,
 * check-in) by tapping exact texts, then inspecting the clipboard, files and Store. tapExact
 * matches the whole text because many labels share words. It then climbs to the first clickable
 * ancestor, since the label view itself may not handle clicks. Only the invite test starts an
 * AccountServer stub, and it stops the stub in finally.
 */
package com.garvira.planner

import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import com.garvira.planner.stub.AccountServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /** Taps the view whose text is exactly [text] (many labels here contain 登录 / 打卡 / 设置). */
    private fun tapExact(act: MainActivity, text: String) {
        var v: android.view.View = TestKit.views(TestKit.top(act)).filterIsInstance<TextView>()
            .firstOrNull { it.isShown && it.text.toString() == text } ?: error("no '$text' in:\n${TestKit.texts(act)}")
        // Walks up until it reaches a clickable view, then clicks that instead of the label.
        while (!v.isClickable) v = v.parent as android.view.View
        v.performClick(); TestKit.idle()
    }

    /**
     * primaryClip!! fails the test when nothing was copied.
     */
    private fun clipboard(): String =
        (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .primaryClip!!.getItemAt(0).text.toString()

    @Test fun signedOutProfileOffersLoginRegisterAndEntries() {
        val act = TestKit.launch()
        AdFree.updateFromServer(0)
        act.goTab("profile")
        val t = TestKit.texts(act)
        listOf("广告（示例横幅）", "注册", "口味设置", "提醒", "邀请好友", "买菜花费", "《用户协议》", "《隐私政策》").forEach { assertTrue(it, t.contains(it)) }
        tapExact(act, "登录")
        assertTrue(TestKit.texts(act).contains("欢迎回来"))
    }

    @Test fun signOutKeepsLocalData() {
        val act = TestKit.launch()
        act.store.applyTemplate("solo")
        // No ttl is passed here, so saveAuth uses its defaults.
        Account.saveAuth("a@163.com", "secret123", "tok", "100001")
        act.goTab("profile")
        val t = TestKit.texts(act)
        assertTrue(t, t.contains("a@163.com") && t.contains("ID：100001") && t.contains("去接入"))
        tapExact(act, "退出登录")
        // The second tap confirms the sign-out dialog.
        tapExact(act, "退出")
        assertFalse(Account.isLoggedIn())
        // The plan applied before signing in is still there after sign-out.
        assertTrue(act.store.hasAnyPlan)
        assertTrue(TestKit.texts(act).contains("还没登录"))
    }

    @Test fun exportWritesFileAndClearAllEmptiesPlanStockAndList() {
        val act = TestKit.launch()
        act.store.applyTemplate("solo")
        act.store.addShoppingLine("番茄", "vegetable", 2.0, "个")
        act.openSettings()
        tapExact(act, "导出数据")
        // The same fixed file name that SettingsPage.export writes to.
        val f = File(act.filesDir, "章鱼宝盒-导出.json")
        assertTrue(f.readText().contains("weekPlan"))
        // The clipboard must hold exactly the exported file's text.
        assertEquals(f.readText(), clipboard())
        assertTrue(TestKit.lastToast()!!.contains(f.absolutePath))
        tapExact(act, "清空数据")
        tapExact(act, "清空")
        assertFalse(act.store.hasAnyPlan)
        assertTrue(act.store.data.stock.isEmpty())
        assertTrue(act.store.data.shopping.lines.isEmpty())
        // Built-in recipes stay. Only user-made ones are cleared.
        assertEquals(ALL_SEEDS.size, act.store.data.recipes.size)   // the built-in recipes stay
    }

    @Test fun crashLogIsShownAndCleared() {
        val act = TestKit.launch()
        // Written to the external files directory, or to filesDir when there is none.
        File(act.getExternalFilesDir(null) ?: act.filesDir, "last_crash.txt").writeText("phase=test boom")
        act.openSettings()
        assertTrue(TestKit.texts(act).contains("phase=test boom"))
        // Exact match, so it hits the clear button and not a longer label containing 清除.
        tapExact(act, "清除")
        assertNull(act.lastCrash())
        assertTrue(TestKit.texts(act).contains("暂无"))
    }

    @Test fun legalKindsShowTheirText() {
        val act = TestKit.launch()
        act.openLegal("terms")
        assertTrue(TestKit.texts(act).contains("用户协议"))
        act.openLegal("privacy")
        val t = TestKit.texts(act)
        assertTrue(t.contains("隐私政策") && t.contains("三、第三方广告 SDK"))
        TestKit.tap(act, "返回")
        assertFalse(TestKit.texts(act).contains("隐私政策"))
    }

    @Test fun inviteShowsCodeAndRefreshesAdFreeTime() {
        val server = AccountServer.start()
        try {
            AuthApi.baseUrl = server.url
            fun reg(email: String, invite: String): AuthApi.AuthResult {
                val c = AuthApi.fetchCaptcha()
                return AuthApi.register(email, "secret123", c.key, server.captchaCodeOf(c.key)!!, invite)
            }
            val inviter = reg("i@163.com", "")
            val me = reg("j@163.com", inviter.userId)
            val act = TestKit.launch()
            Account.saveAuth("j@163.com", "secret123", me.appToken, me.userId, me.appTtl)
            act.openInvite()
            assertTrue(TestKit.texts(act).contains(me.userId))
            // Polls up to 50 × 50 ms, about 2.5 s, for 还剩 to appear once the free-time refresh
            // arrives.
            repeat(50) { if (!TestKit.texts(act).contains("还剩")) { Thread.sleep(50); TestKit.idle() } }
            assertTrue(TestKit.texts(act), TestKit.texts(act).contains("还剩"))
            tapExact(act, "复制邀请码")
            // The invite code that gets copied is the user's id.
            assertEquals(me.userId, clipboard())
        } finally { server.stop() }
    }

    @Test fun checkInSignedOutAsksToSignIn() {
        val act = TestKit.launch()
        act.openCheckIn()
        tapExact(act, "确认打卡")
        // While signed out, confirming a check-in only asks the user to sign in.
        assertTrue(TestKit.lastToast()!!.contains("请先登录"))
    }
}
