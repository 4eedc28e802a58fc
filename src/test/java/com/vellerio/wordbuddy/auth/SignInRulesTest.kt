/*
 * Calls WordBuddyApi's sign-in methods against the stub server and parses hand-made login answers
 * with parseLoginSession. The tests check that a failed call throws ApiException carrying the
 * server's status and message, that an Alipay code works once, that a later login replaces an
 * earlier session, and how missing token or profile fields are handled.
 */
package com.vellerio.wordbuddy.auth

import com.vellerio.wordbuddy.StubServerRule
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.checkSession
import com.vellerio.wordbuddy.data.fetchAlipayLoginAuthInfo
import com.vellerio.wordbuddy.data.loginWithAlipay
import com.vellerio.wordbuddy.data.loginWithWechat
import com.vellerio.wordbuddy.data.parseLoginSession
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The request and parse rules that signing in rests on, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class SignInRulesTest {
    @get:Rule val server = StubServerRule()
    private val api = WordBuddyApi()

    @Test
    fun aFailedSignInCallCarriesTheServersMessageAndAnAlipayCodeWorksOnce() = runBlocking {
        // An empty WeChat code is rejected with 400; the suspend call needs its own runBlocking
        // inside assertThrows's plain block.
        val bad = assertThrows(WordBuddyApi.ApiException::class.java) { runBlocking { api.loginWithWechat("") } }
        assertEquals(400, bad.status)
        assertEquals("微信授权码无效，请重新授权", bad.message)

        // The target id is cut out of the auth info between target_id= and the next &, then joined
        // to a user id with a dot to form the code.
        val target = api.fetchAlipayLoginAuthInfo().substringAfter("target_id=").substringBefore('&')
        val session = api.loginWithAlipay("2088123412341234.$target")
        // The nickname ends in the last four digits of the code's user id part.
        assertEquals("支付宝用户1234", session.nickname)
        // The same code sent again is refused, so each code signs in only once.
        val replay = assertThrows(WordBuddyApi.ApiException::class.java) {
            runBlocking { api.loginWithAlipay("2088123412341234.$target") }
        }
        assertEquals("支付宝授权码无效，请重新授权", replay.message)
    }

    @Test
    fun aSessionReplacedByALaterLoginFailsTheCheckWithTheServersMessage() = runBlocking {
        val first = api.loginWithWechat("o-rules-user.1")
        val second = api.loginWithWechat("o-rules-user.2")
        // Both logins belong to one user, so the user id is the same.
        assertEquals(first.userId, second.userId)
        // The latest token passes the check.
        assertEquals(second.token, api.checkSession(second.token).token)
        // The earlier token now fails with 401 and the server's message.
        val replaced = assertThrows(WordBuddyApi.ApiException::class.java) { runBlocking { api.checkSession(first.token) } }
        assertEquals(401, replaced.status)
        assertEquals("你的账号已在其他设备登录", replaced.message)
    }

    @Test
    fun aLoginAnswerWithoutATokenIsNoSessionAndMissingProfileFieldsStayEmpty() {
        val noToken = assertThrows(IllegalStateException::class.java) {
            // An answer without a token throws IllegalStateException, not ApiException, since no
            // call is made.
            parseLoginSession(JSONObject("""{"user":{"id":7,"nickname":"x"}}"""))
        }
        assertEquals("登录失败：服务器没有返回登录凭证", noToken.message)
        val session = parseLoginSession(JSONObject("""{"token":"t","user":{"id":7,"phone":"13800000000"}}"""))
        // Missing nickname and avatar stay null, not empty strings.
        assertNull(session.nickname)
        assertNull(session.avatarUrl)
        // With no nickname, displayNickname falls back to the phone number.
        assertEquals("13800000000", session.displayNickname)
    }
}
