/*
 * Drives the account page and the notebook export and import through the 我的 tab of MainActivity,
 * against the stub server with a signed-in user. The helpers wrap the common moves: waitUntil
 * advances and runs the main looper while polling, fill types into a dialog's text fields in order
 * and saves, and pick answers a system picker with RESULT_OK and a URI. Robolectric's
 * ContentResolver shadow serves the picked content URIs: it registers an input stream for the
 * avatar and for the import, and an output stream for the export. Each change is confirmed by a
 * toast or on-screen text, and then by the stub user's fields or the server's state maps.
 */
package com.vellerio.wordbuddy.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.alipay.sdk.app.AuthTask
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.vellerio.wordbuddy.MainActivity
import com.vellerio.wordbuddy.StubServerRule
import com.vellerio.wordbuddy.stub.ProfileRoutes
import com.vellerio.wordbuddy.ui.VocabViewModel
import com.vellerio.wordbuddy.wxapi.WXEntryActivity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The account page (J15) and the notebooks' export file (J16), through the 我的 tab. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule(order = 0) val server = StubServerRule()
    /**
     * SignedIn, from ProfileTest.kt, signs a user in before the activity starts.
     */
    @get:Rule(order = 1) val signedIn = SignedIn(server)
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) {
        // Each poll advances the main looper's clock by 50 ms and runs what is due, so delayed
        // tasks such as toasts can fire.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        condition()
    }

    /**
     * Substring matching lets a line be found inside longer text, such as a summary row.
     */
    private fun waitFor(text: String) = waitUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches only the text of the most recent toast, exactly.
     */
    private fun waitForToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Scrolls first, so lines below the visible part of the page can be tapped.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Taps a line of the 我的 tab, scrolling its list there first. */
    private fun tapProfileLine(text: String) {
        // Scrolls the first scrollable container to the line, since the line may not be composed
        // until it is near the screen.
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    /** Fills the open dialog's text fields in order, saves, and waits for the dialog to close. */
    private fun fill(vararg values: String, closes: Boolean = true) {
        val fields = compose.onAllNodes(hasSetTextAction())
        // Fields are matched by index in semantics order, so values must follow the dialog's field
        // order.
        values.forEachIndexed { i, v -> fields[i].performTextReplacement(v) }
        compose.onNodeWithText("保存").performClick()
        // Pass closes = false when saving leads to another dialog instead of closing, which is the
        // phone change case.
        if (closes) waitUntil { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
    }

    /** Answers the system picker the screen just opened with [uri]. */
    private fun pick(uri: Uri) {
        val activity = compose.activity
        // Takes the intent the screen started for a result; there must be one pending, which is
        // why pick follows the tap that opens the picker.
        val started = shadowOf(activity).nextStartedActivityForResult
        // Delivers the result back to the activity as if the picker had returned the URI.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun changeAvatarProfilePasswordPhoneAddressAndBindAnInviteCode() {
        val user = signedIn.user
        // The inviter is created under the state's monitor; its invite code is bound further on.
        val inviter = synchronized(server.server.state) { server.server.state.createUser("邀请人") }
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("测试用户").performClick()
        waitFor("个人资料")

        val picture = Uri.parse("content://photos/avatar.png")
        // An 8 × 8 bitmap compressed to PNG gives real image bytes for the avatar upload.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Makes opening the picture URI through the content resolver return those bytes.
        shadowOf(compose.activity.contentResolver).registerInputStream(picture, ByteArrayInputStream(png.toByteArray()))
        tap("头像")
        pick(picture)
        waitForToast("头像已更新")
        // The stub user's avatarUrl now starts with /avatars/.
        assertTrue(user.avatarUrl.startsWith("/avatars/"))

        tap("昵称")
        fill("小明")
        waitFor("小明")
        assertEquals("小明", user.nickname)

        tap("登录密码")
        // The current password is left empty because none is set yet; the other two fields are the
        // new password and its repeat.
        fill("", "abc123", "abc123")
        waitForToast("密码已修改")
        waitFor("已设置")

        tap("收货地址")
        fill("张三", "13800000000", "北京市海淀区")
        // The address line shows name, phone and address joined by spaces.
        waitFor("张三 13800000000 北京市海淀区")

        tap("邀请码")
        fill(ProfileRoutes.inviteCode(inviter))
        // Binding the code earns 500 搭币, which is asserted on the user's points below.
        waitForToast("绑定成功，获得 500 搭币")
        waitFor("邀请人 邀请人")
        assertEquals(500, user.points)

        // A set password is asked for first; the code comes by SMS.
        tap("手机号")
        // With a password set, the first dialog asks for it and then opens the phone change dialog
        // rather than closing.
        fill("abc123", closes = false)
        waitFor("更换手机号")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("13912345678")
        compose.onNodeWithText("获取验证码").performClick()
        // The toast masks the middle four digits: 13912345678 becomes 139****5678.
        waitForToast("验证码已发送至 139****5678")
        // The stub's smsCodes holds the code it issued for that number.
        fill("13912345678", ProfileRoutes.smsCodes.getValue("13912345678"))
        waitForToast("手机号已更换")
        assertEquals("13912345678", user.phone)

        tap("IP 属地")
        waitFor("本机网络")
    }

    @Test
    fun bindAlipayUnbindItAndBindWechat() {
        val state = server.server.state
        // A random id per run; AuthTask.userId is settable, so the test knows which id the bind
        // will report.
        AuthTask.userId = "2088" + (100000000000..999999999999).random()
        WXAPIFactory.openId = "o-" + (1000000..9999999).random()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("测试用户").performClick()

        tap("支付宝")
        waitForToast("支付宝已绑定")
        waitFor(AuthTask.userId)
        // state.alipayUsers maps the Alipay id to the user's id.
        assertEquals(signedIn.user.id, state.alipayUsers[AuthTask.userId])

        // Once bound, the line shows the Alipay id, and tapping it opens the unbind confirmation.
        tap(AuthTask.userId)
        compose.onNodeWithText("解除支付宝绑定").assertExists()
        compose.onNodeWithText("解除绑定").performClick()
        waitForToast("已解除绑定")
        assertEquals(null, state.alipayUsers[AuthTask.userId])

        tap("微信")
        // WeChat answers by starting the app's WXEntryActivity; here the test starts it, as the system would.
        Robolectric.buildActivity(WXEntryActivity::class.java, shadowOf(compose.activity.application).nextStartedActivity).setup()
        waitForToast("微信已绑定")
        waitFor(WXAPIFactory.openId)
        assertEquals(signedIn.user.id, state.wechatUsers[WXAPIFactory.openId])
    }

    @Test
    fun exportTheNotebooksToAFileAndImportThemIntoAFreshAccount() {
        val nb = server.server.state.notebooks
        synchronized(server.server.state) {
            val book = nb.of(signedIn.user).first()
            // Added in reverse, as SignedInWithWords does, so apple ends up on top.
            listOf("apple", "banana").reversed().forEach { nb.addWord(book, JSONObject().put("text", it).put("meaning", "释义$it")) }
        }
        compose.onNodeWithText("我的").performClick()

        val file = Uri.parse("content://documents/notebooks.json")
        val written = ByteArrayOutputStream()
        // The export writes into this in-memory stream, which is later read back as the import
        // file.
        shadowOf(compose.activity.contentResolver).registerOutputStream(file, written)
        tapProfileLine("导出生词本")
        pick(file)
        waitForToast("导出成功")

        val fresh = server.signIn("新用户")
        // Switches the existing model to the new user's session without restarting the activity.
        ViewModelProvider(compose.activity)[VocabViewModel::class.java].enterSession(fresh)
        // Scrolls to the top, where the 已收藏 count line is shown.
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(0)
        waitFor("已收藏 0 词")
        shadowOf(compose.activity.contentResolver).registerInputStream(file, ByteArrayInputStream(written.toByteArray()))
        tapProfileLine("导入生词本")
        pick(file)
        // The import reports one restored notebook and two new words.
        waitForToast("已恢复 1 个生词本，新增 2 个单词")
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(0)
        waitFor("已收藏 2 词")
        val restored = synchronized(server.server.state) { nb.of(server.server.state.users.getValue(fresh.userId)).first() }
        // Word order and meanings survive the round trip.
        assertEquals(listOf("apple", "banana"), restored.words.map { it.getString("text") })
        assertEquals("释义apple", restored.words[0].getString("meaning"))
    }
}
