/*
 * Runs AuthApi against a local AccountServer stub. setUp starts a fresh stub for each test and
 * points AuthApi.baseUrl at it, and tearDown stops it. register() gets past the captcha by asking
 * the stub for the code behind each key. failure() turns an AuthException into its message so
 * tests can compare the friendly error texts. The tests cover login, captcha refusal, token
 * renewal, invite free time, bind status and network failure.
 */
package com.garvira.planner

import com.garvira.planner.stub.AccountServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthApiTest {
    private lateinit var server: AccountServer

    @Before fun setUp() {
        // App.init runs before anything else touches the app context.
        App.init(RuntimeEnvironment.getApplication())
        server = AccountServer.start()
        AuthApi.baseUrl = server.url
    }

    @After fun tearDown() = server.stop()

    private fun register(email: String, invite: String = ""): AuthApi.AuthResult {
        val c = AuthApi.fetchCaptcha()
        return AuthApi.register(email, "secret123", c.key, server.captchaCodeOf(c.key)!!, invite)
    }

    /**
     * A call that succeeds returns "", so an expected error text fails the assertion instead of
     * slipping through.
     */
    private fun failure(block: () -> Unit): String =
        try { block(); "" } catch (e: AuthApi.AuthException) { e.message!! }

    @Test fun registerThenLogin() {
        val reg = register("a@163.com")
        assertEquals(reg.userId, AuthApi.login("a@163.com", "secret123").userId)
        assertEquals("账号或密码不正确", AuthApi.friendlyLoginError(failure { AuthApi.login("a@163.com", "wrong-pass") }))
    }

    @Test fun wrongCaptchaIsRefused() {
        val c = AuthApi.fetchCaptcha()
        // Picks a code that is guaranteed to differ from the real one.
        val wrong = if (server.captchaCodeOf(c.key) == "AAAA") "BBBB" else "AAAA"
        val msg = failure { AuthApi.register("b@163.com", "secret123", c.key, wrong, "") }
        assertEquals("验证码错误", AuthApi.friendlyRegisterError(msg))
    }

    @Test fun expiringTokenSignsInAgain() {
        server.tokenTtlSec = 1   // kept expiry = ttl - 60 s, so Account sees it expiring at once
        val reg = register("c@163.com")
        Account.saveAuth("c@163.com", "secret123", reg.appToken, reg.userId, reg.appTtl)
        // Raised before renewal, so the new token is not already expiring. The assertFalse below
        // depends on this.
        server.tokenTtlSec = 3600
        val token = AuthApi.ensureAppToken()
        assertNotEquals(reg.appToken, token)
        assertEquals(token, Account.appToken())
        assertFalse(Account.appTokenExpiringSoon())
        // 不记住密码：本机不留密码，令牌快到期时只能请用户重新登录
        Account.deleteAccount()
        // Saved with remember = false and appTtl = 1. The next check asserts that no stored
        // preference value equals the password, and ensureAppToken then fails with token_expired.
        Account.saveAuth("c@163.com", "secret123", token, reg.userId, appTtl = 1, remember = false)
        val stored = RuntimeEnvironment.getApplication().getSharedPreferences("garvira-account", 0).all
        assertFalse(stored.toString(), stored.values.contains("secret123"))
        assertEquals("token_expired", failure { AuthApi.ensureAppToken() })
    }

    @Test fun invitedRegistrationGivesAdFreeTime() {
        val inviter = register("d@163.com")
        val reg = register("e@163.com", invite = inviter.userId)
        Account.saveAuth("e@163.com", "secret123", reg.appToken, reg.userId, reg.appTtl)
        InviteApi.refreshFree()
        assertTrue(AdFree.isActive)
        // A code that matches no user is refused.
        assertEquals("invite_invalid", failure { register("f@163.com", invite = "nobody") })
    }

    @Test fun bindStatusFollowsTheScan() {
        val reg = register("g@163.com")
        assertFalse(AuthApi.checkBindStatus(reg.userId).bound)
        // Calls the stub's scan endpoint directly to act as the scanning side.
        Net.postForm("${server.url}/bind/scan", form = mapOf("userId" to reg.userId, "name" to "小明"))
        val s = AuthApi.checkBindStatus(reg.userId)
        assertTrue(s.bound)
        assertEquals("小明", s.displayName)
    }

    @Test fun networkFailureGetsAFriendlyMessage() {
        // Started and stopped at once to get an address where nothing is listening.
        val gone = AccountServer.start()
        AuthApi.baseUrl = gone.url
        gone.stop()
        val msg = failure { AuthApi.login("a@163.com", "secret123") }
        assertEquals("网络连接失败，请检查网络后重试", AuthApi.friendlyLoginError(msg))
    }
}
