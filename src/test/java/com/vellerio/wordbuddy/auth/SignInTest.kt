/*
 * Drives the whole app with Robolectric and a Compose test rule to check sign-in end to end:
 * Alipay and WeChat login, their error messages, a session replaced on another device, account
 * switching, sign-out and the fingerprint lock. Each test calls launch, which starts MainActivity,
 * waits for idle and returns the activity's own VocabViewModel. It then taps screens by their text
 * and polls with until for the stub server's answers. The tests set fields such as
 * AuthTask.userId, AuthTask.cancelNext and WXAPIFactory.openId to choose what the login returns.
 * closeApp closes the scenario after every test, so each test must call launch at least once.
 */
package com.vellerio.wordbuddy.auth

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alipay.sdk.app.AuthTask
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.vellerio.wordbuddy.MainActivity
import com.vellerio.wordbuddy.StubServerRule
import com.vellerio.wordbuddy.WordBuddyApp
import com.vellerio.wordbuddy.data.SessionStore
import com.vellerio.wordbuddy.data.SettingsStore
import com.vellerio.wordbuddy.data.StudySettings
import com.vellerio.wordbuddy.ui.BiometricLoginToggle
import com.vellerio.wordbuddy.ui.VocabViewModel
import com.vellerio.wordbuddy.wxapi.WXEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Order 0 starts the stub server before the compose rule.
     */
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<WordBuddyApp>()
    /**
     * Set by launch; closeApp relies on it being set.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch(): VocabViewModel {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        var model: VocabViewModel? = null
        // Taken from the activity itself, so it is the same model the screen uses.
        scenario.onActivity { model = ViewModelProvider(it)[VocabViewModel::class.java] }
        return model!!
    }

    @After
    fun closeApp() = scenario.close()

    /**
     * Registers the package with the shadow package manager, so the app sees that app as
     * installed.
     */
    private fun installApp(pkg: String) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } },
    )

    /** Waits for the server's answer; the main looper runs only while the compose rule idles it. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) {
        compose.waitForIdle()
        condition()
    }

    /**
     * assertExists throws when the node is missing; runCatching turns that into false, so until
     * keeps polling.
     */
    private fun waitForText(text: String) =
        until { runCatching { compose.onNodeWithText(text, substring = true).assertExists() }.isSuccess }

    /** A guest opens 我的, taps 点击登录, agrees to the terms on the sign-in screen and taps [button]. */
    private fun openLoginAndTap(button: String) {
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("点击登录").performClick()
        compose.onNodeWithText(button).performClick()
        // The first tap only shows the terms prompt; after the toggle, the second tap starts the
        // login.
        compose.onNodeWithText("请先阅读并同意《用户协议》和《隐私协议》").assertExists()
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText(button).performClick()
    }

    @Test
    fun aNewUserSignsInWithAlipayAndStaysSignedInAfterARestart() {
        // Alipay must be installed, or the login stops at the install message, as a later test
        // shows.
        installApp("com.eg.android.AlipayGphone")
        // A random twelve-digit suffix gives a new user on every run.
        AuthTask.userId = "2088" + (100000000000L..999999999999L).random()
        val model = launch()
        openLoginAndTap("支付宝登录")
        until { !model.session.value.isGuest }
        val session = model.session.value
        // A new user's nickname is built from the last four digits of the user id.
        assertEquals("支付宝用户" + AuthTask.userId.takeLast(4), session.nickname)
        compose.onNodeWithText("支付宝登录").assertDoesNotExist()

        // Relaunching checks that the session was stored, not just held in memory.
        scenario.close()
        val restarted = launch()
        assertEquals(session.token, restarted.session.value.token)
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText(session.nickname!!).assertExists()
    }

    @Test
    fun aNewUserSignsInWithWechatThroughTheAnswerWechatHandsToWXEntryActivity() {
        // A random open id gives a new WeChat user on every run.
        WXAPIFactory.openId = "o-" + (1000000..9999999).random()
        val model = launch()
        openLoginAndTap("微信登录")
        // WeChat answers by starting the app's WXEntryActivity; here the test starts it, as the system would.
        val answer = shadowOf(app).nextStartedActivity
        assertEquals(WXEntryActivity::class.java.name, answer.component?.className)
        // setup runs WXEntryActivity through its lifecycle with the answer intent.
        Robolectric.buildActivity(WXEntryActivity::class.java, answer).setup()
        until { !model.session.value.isGuest }
        assertEquals("微信用户" + WXAPIFactory.openId.takeLast(4), model.session.value.nickname)
    }

    @Test
    fun alipayEndsInTheCodesOwnMessagesWhenTheAppIsMissingOrTheUserCancels() {
        // No Alipay app is installed yet, so the first tap ends in the install message.
        launch()
        openLoginAndTap("支付宝登录")
        waitForText("请先安装支付宝 App")
        installApp("com.eg.android.AlipayGphone")
        // The next authorisation is cancelled, so the second tap ends in the cancel message.
        AuthTask.cancelNext = true
        compose.onNodeWithText("支付宝登录").performClick()
        waitForText("已取消支付宝授权")
    }

    @Test
    fun aSessionReplacedByALoginElsewhereSendsTheAppBackToTheLoginScreen() {
        // The user is signed in before launch, so the app starts with that session.
        val mine = server.signIn("被顶号的用户")
        val model = launch()
        assertEquals(mine.token, model.session.value.token)
        // Issues a new token for the same user under the server state's lock, as a login elsewhere
        // would.
        synchronized(server.server.state) { server.server.state.run { issueToken(users.getValue(mine.userId)) } }
        // The session is checked again when the app comes back to the front.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("你的账号已在其他设备登录")
        compose.onNodeWithText("支付宝登录").assertExists()
        // The message shows both on screen and as a toast.
        assertEquals("你的账号已在其他设备登录", ShadowToast.getTextOfLatestToast())
        assertTrue(model.session.value.isGuest)
        // The stored session is cleared too, so a restart starts as a guest.
        assertNull(SessionStore(app).load())
    }

    @Test
    fun aRememberedAccountIsSwitchedToAndTheUserSignsOutInSettings() {
        // The app launches with the second sign-in; the first one stays in the remembered
        // accounts.
        val first = server.signIn("第一个账号")
        val second = server.signIn("第二个账号")
        val model = launch()
        assertEquals(second.token, model.session.value.token)
        compose.onNodeWithText("我的").performClick()
        // The header's right button, beside the name, opens 设置.
        val settings = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().filter { it.boundsInRoot.bottom < 100 }.maxBy { it.boundsInRoot.right }
        // Clicked by coordinates, since the button is found only by its bounds.
        compose.onRoot().performTouchInput { click(settings.boundsInRoot.center) }
        compose.onNodeWithText("第一个账号").performScrollTo().performClick()
        until { model.session.value.token == first.token }
        assertEquals(first.token, SessionStore(app).load()?.token)
        // Both accounts stay listed after the switch, first before second.
        assertEquals(listOf(first.userId, second.userId), model.switchAccounts.value.map { it.userId })

        compose.onNodeWithText("退出").performScrollTo().performClick()
        until { model.session.value.isGuest }
        // Signing out clears the stored session.
        assertNull(SessionStore(app).load())
        waitForText("点击登录")
    }

    @Test
    fun biometricLoginTurnedOnLocksTheNextStartUntilTheFingerprintMatches() {
        server.signIn("指纹用户")
        // Makes the shadow biometric manager report that it can authenticate.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val model = launch()
        // Turning the setting on raises a prompt, which the next line passes.
        scenario.onActivity { BiometricLoginToggle(model, it, it, model.biometricUnlocked)(true) }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForIdle()
        // The setting is saved, so it applies on the next start.
        assertTrue(SettingsStore(app).loadSettings().biometricLogin)

        scenario.close()
        launch()
        // The next start shows the lock screen with the user's nickname.
        compose.onNodeWithText("验证指纹后进入 指纹用户").assertExists()
        compose.onNodeWithText("点击验证").performClick()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForIdle()
        compose.onNodeWithText("验证指纹后进入 指纹用户").assertDoesNotExist()
        // Once the fingerprint matches, the lock screen gives way to the app.
        compose.onNodeWithText("生词本").assertExists()
    }
}
