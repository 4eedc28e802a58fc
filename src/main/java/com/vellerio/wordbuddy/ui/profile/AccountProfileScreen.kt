/*
 * Shows the account page and runs its edit dialogs, leaving all server work to callbacks passed in
 * by the caller. Each callback takes a result callback, and the screen keeps only UI state: the
 * key of the open dialog, a busy flag, an error text and the loaded invite info. A menu row sets
 * the key through open. The when at the end turns that key into a dialog, whose save goes through
 * submit; submit closes the dialog on success or leaves the error in it. Alipay and WeChat binding
 * run outside dialogs and report by toast. FieldsDialog, ProfilePage and rememberAvatar are the
 * building blocks.
 */
package com.vellerio.wordbuddy.ui.profile

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.vellerio.wordbuddy.ads.findActivity
import com.vellerio.wordbuddy.auth.WeChatAuth
import com.vellerio.wordbuddy.data.AccountProfile
import com.vellerio.wordbuddy.data.UserSession
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.fetchAvatarBytes
import com.vellerio.wordbuddy.ui.components.WordBuddyAvatarIcon
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar
import com.vellerio.wordbuddy.ui.lookup.stellarScreenBackground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The account page: avatar and profile fields, phone, password, Alipay and WeChat binding,
 * shipping address, invite code and network region. Each change goes to the server through its
 * callback; a dialog stays open with the server's message when a change fails.
 */
@Composable
fun AccountProfileScreen(
    session: UserSession,
    account: AccountProfile,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onUploadAvatar: (Uri, (Result<Unit>) -> Unit) -> Unit,
    onUpdateProfile: (Map<String, String>, (Result<Unit>) -> Unit) -> Unit,
    onChangePassword: (String, String, String, (Result<Unit>) -> Unit) -> Unit,
    onVerifyLoginPassword: (String, (Result<Unit>) -> Unit) -> Unit,
    onSendChangePhoneCode: (String, (Result<String>) -> Unit) -> Unit,
    onChangePhone: (String, String, String, (Result<Unit>) -> Unit) -> Unit,
    onUpdateShippingAddress: (String, String, String, (Result<Unit>) -> Unit) -> Unit,
    onBindInviteCode: (String, (Result<WordBuddyApi.BindInviteResult>) -> Unit) -> Unit,
    onFetchInviteInfo: ((Result<WordBuddyApi.InviteInfo>) -> Unit) -> Unit,
    onRefreshNetworkRegion: ((Result<String>) -> Unit) -> Unit,
    onRequestAlipayAuthInfo: ((Result<String>) -> Unit) -> Unit,
    onCompleteAlipayBind: (String, (Result<Unit>) -> Unit) -> Unit,
    onCompleteWechatBind: (String, (Result<Unit>) -> Unit) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object rather than a delegated var so it can be passed to
    // bindAlipayAccount, which gets the state itself to read and write. While true, another tap on
    // the Alipay row starts nothing.
    val alipayBinding = remember { mutableStateOf(false) }
    // Null means no dialog. Otherwise it holds a field key from fields or one of password, verify,
    // phone, shipping, unbindAlipay, unbindWechat or invite.
    var editing by remember { mutableStateOf<String?>(null) }
    // One flag serves every dialog. submit sets it, and only the result callback clears it. While
    // it is true, save is disabled and outside taps do not dismiss FieldsDialog.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var invite by remember { mutableStateOf<WordBuddyApi.InviteInfo?>(null) }
    // Only success is handled. If the fetch fails, invite stays as it was, and while it is null
    // the invite row shows empty text.
    val loadInvite = { onFetchInviteInfo { r -> r.onSuccess { invite = it } } }
    // Keyed on the token, so the refresh and invite load run on first composition and again
    // whenever the session token changes.
    LaunchedEffect(session.token) {
        onRefresh()
        loadInvite()
    }
    BackHandler(onBack = onBack)

    /** Opens the dialog [key] afresh. */
    fun open(key: String) {
        // Clearing error first stops a message left over from the last dialog from showing in the
        // new one.
        error = null
        editing = key
    }

    /** Runs one change; on success [done] runs and the dialog closes, on failure it shows why. */
    fun <T> submit(call: ((Result<T>) -> Unit) -> Unit, done: (T) -> Unit = {}) {
        // busy and error are set before the call starts; the result callback is the only place
        // busy goes back to false.
        busy = true
        error = null
        call { result ->
            busy = false
            // editing is cleared before done runs, so done can open a follow-up dialog and that
            // key wins; the verify dialog moves on to phone this way. A failure with no message
            // falls back to a fixed text.
            result.onSuccess { editing = null; done(it) }.onFailure { error = it.message ?: "操作失败" }
        }
    }

    /** Authorises in the Alipay app, then binds the account that agreed. */
    fun bindAlipay() {
        // When findActivity gives null, the function returns before touching the flag, so nothing
        // starts.
        val act = context.findActivity() ?: return
        if (alipayBinding.value) return
        alipayBinding.value = true
        // On success, the auth info is passed to bindAlipayAccount on the main dispatcher. On
        // failure, the flag is reset so a later tap can retry, and a toast is shown.
        onRequestAlipayAuthInfo { r ->
            r.onSuccess { info -> scope.launch(Dispatchers.Main) { bindAlipayAccount(context, onCompleteAlipayBind, act, info, alipayBinding) } }
                .onFailure { alipayBinding.value = false; toast(context, it.message ?: "支付宝授权失败") }
        }
    }

    /** Authorises in WeChat, then binds the account whose code WeChat handed back. */
    fun bindWechat() = scope.launch(Dispatchers.Main) {
        // Any exception while starting WeChat authorisation becomes a toast; otherwise the
        // response is sorted by its error code.
        runCatching { WeChatAuth.authorize(WeChatAuth.api(context)) }.onFailure { toast(context, it.message ?: "无法打开微信") }
            .onSuccess { resp ->
                val code = resp.code?.takeIf { resp.errCode == BaseResp.ErrCode.ERR_OK && it.isNotBlank() }
                when {
                    // Cancellation is checked before the null code, so a cancelled attempt gets
                    // its own toast rather than the generic failure.
                    resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL -> toast(context, "已取消绑定")
                    // A blank errStr counts as missing, so the fixed failure text is shown instead
                    // of an empty toast.
                    code == null -> toast(context, resp.errStr?.ifBlank { null } ?: "微信授权失败")
                    else -> onCompleteWechatBind(code) { r ->
                        r.onSuccess { toast(context, "微信已绑定") }.onFailure { toast(context, it.message ?: "绑定失败") }
                    }
                }
            }
    }

    // GetContent returns null when the user leaves the picker without choosing, and then nothing
    // is uploaded.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onUploadAvatar(uri) { r -> r.onSuccess { toast(context, "头像已更新") }.onFailure { toast(context, it.message ?: "上传失败") } }
    }
    // Reloads whenever session.avatarUrl changes and gives null until a picture is decoded.
    val avatar = rememberAvatar(session.avatarUrl)
    // Each Triple is (server field key, label, current value). The key doubles as the editing key,
    // which is how the dialog lookup below finds the matching field. The list is rebuilt on every
    // recomposition from session and account.
    val fields = listOf(
        Triple("nickname", "昵称", session.nickname.orEmpty()),
        Triple("gender", "性别", account.gender),
        Triple("region", "地区", account.region),
        Triple("signature", "个性签名", account.signature),
        Triple("email", "邮箱", account.email),
    )

    ProfilePage("个人资料", onBack, modifier) {
        ProfileCard {
            MenuRow("头像", "点击更换", { pickAvatar.launch("image/*") }) {
                if (avatar != null) {
                    Image(avatar, "头像", Modifier.size(sdp(48)).clip(CircleShape), contentScale = ContentScale.Crop)
                } else {
                    WordBuddyAvatarIcon(Modifier.size(sdp(48)).clip(CircleShape).background(Stellar.cyan))
                }
            }
            // A blank value shows a placeholder, but the dialog still opens with the real blank
            // value.
            fields.forEach { (key, label, value) -> MenuRow(label, value.ifBlank { "未填写" }, { open(key) }) }
        }
        ProfileCard {
            // With a login password set, changing the phone first opens the verify dialog. Without
            // one, the phone dialog opens directly.
            MenuRow("手机号", session.phone.orEmpty().ifBlank { "未绑定" }, { open(if (account.hasPassword) "verify" else "phone") })
            MenuRow("登录密码", if (account.hasPassword) "已设置" else "未设置", { open("password") })
            // An empty account starts binding; an existing one opens the unbind confirmation
            // instead.
            MenuRow("支付宝", account.alipayAccount.ifBlank { "未绑定" }, {
                if (account.alipayAccount.isBlank()) bindAlipay() else open("unbindAlipay")
            })
            MenuRow("微信", account.wechatAccount.ifBlank { "未绑定" }, {
                if (account.wechatAccount.isBlank()) bindWechat() else open("unbindWechat")
            })
        }
        ProfileCard {
            // Blank parts are dropped before joining, e.g. name "A", phone "" and detail "X" give
            // "A X" rather than "A  X".
            val shipping = listOf(account.shippingName, account.shippingPhone, account.shippingDetail).filter { it.isNotBlank() }
            MenuRow("收货地址", shipping.joinToString(" ").ifBlank { "未填写" }, { open("shipping") })
            // While invite is null (not loaded or failed) the row text is empty and a tap opens
            // the invite dialog. Once an inviter is bound, a tap only shows a toast.
            MenuRow(
                "邀请码",
                invite?.let { "我的邀请码 ${it.inviteCode} · 已邀请 ${it.invitedCount} 人" + (it.boundInviterName?.let { n -> " · 邀请人 $n" } ?: "") }.orEmpty(),
                { if (invite?.boundInviterName == null) open("invite") else toast(context, "已经绑定过邀请人") },
            ) { InviteQrIcon() }
            // Only failure is handled here; the row text comes from account.networkRegion.
            MenuRow("IP 属地", account.networkRegion.ifBlank { "点击获取" }, {
                onRefreshNetworkRegion { r -> r.onFailure { toast(context, it.message ?: "获取失败") } }
            })
        }
    }

    val close = { editing = null }
    // A snapshot of editing for this composition, used both by the field lookup and by the when
    // below.
    val key = editing
    // A profile field key opens a one-field dialog, and only that field is sent in the map to
    // onUpdateProfile.
    fields.firstOrNull { it.first == key }?.let { (field, label, value) ->
        FieldsDialog("修改$label", listOf(label), listOf(value), busy, error, close) { v ->
            submit({ cb -> onUpdateProfile(mapOf(field to v[0]), cb) })
        }
    }
    // Field keys match no branch here, so at most one dialog shows. Unbinding sends empty values
    // through onUpdateProfile. A bound invite toasts the server's message and reloads the invite
    // info.
    when (key) {
        "password" -> ChangePasswordDialog(busy, error, close) { current, new, confirm ->
            submit({ cb -> onChangePassword(current, new, confirm, cb) }) { toast(context, "密码已修改") }
        }
        "verify" -> FieldsDialog("验证登录密码", listOf("登录密码"), listOf(""), busy, error, close) { v ->
            submit({ cb -> onVerifyLoginPassword(v[0], cb) }) { open("phone") }
        }
        "phone" -> {
            // Remembered inside this branch, so the flag lives only while the phone dialog is
            // shown and starts unchecked each time it opens. It is sent to onChangePhone as the
            // text "true" or "false".
            val logoutDevices = remember { mutableStateOf(false) }
            FieldsDialog("更换手机号", listOf("新手机号", "验证码"), listOf("", ""), busy, error, close, extra = { values ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Reads the first field's current text, trimmed, through the live states
                    // FieldsDialog hands to extra. A send failure writes error directly without
                    // going through submit, so busy and the open dialog are left alone.
                    TextButton(onClick = {
                        onSendChangePhoneCode(values[0].value.trim()) { r ->
                            r.onSuccess { toast(context, it) }.onFailure { error = it.message ?: "发送失败" }
                        }
                    }) { Text("获取验证码") }
                    Checkbox(logoutDevices.value, { logoutDevices.value = it })
                    Text("退出其他设备", color = Stellar.onSurfaceVariant, fontSize = ssp(12))
                }
            }) { v ->
                submit({ cb -> onChangePhone(v[0], v[1], logoutDevices.value.toString(), cb) }) { toast(context, "手机号已更换") }
            }
        }
        "shipping" -> FieldsDialog(
            "收货地址", listOf("收货人", "手机号", "详细地址"),
            listOf(account.shippingName, account.shippingPhone, account.shippingDetail), busy, error, close,
        ) { v ->
            submit({ cb -> onUpdateShippingAddress(v[0], v[1], v[2], cb) }) { toast(context, "收货地址已保存") }
        }
        "unbindAlipay", "unbindWechat" -> AlertDialog(
            onDismissRequest = close,
            title = if (key == "unbindAlipay") AlipayUnbindTitle else WechatUnbindTitle,
            text = { Text("解除后可以随时重新绑定", color = Stellar.onSurfaceVariant) },
            confirmButton = {
                TextButton(enabled = !busy, onClick = {
                    val fields = if (key == "unbindAlipay") mapOf("alipayAccount" to "", "alipayName" to "") else mapOf("wechatAccount" to "")
                    submit({ cb -> onUpdateProfile(fields, cb) }) { toast(context, "已解除绑定") }
                }) { Text("解除绑定", color = Stellar.pink) }
            },
            dismissButton = { TextButton(onClick = close, content = CancelLabel) },
        )
        "invite" -> FieldsDialog("填写邀请码", listOf("好友的邀请码"), listOf(""), busy, error, close) { v ->
            submit({ cb -> onBindInviteCode(v[0], cb) }) { r -> toast(context, r.message); loadInvite() }
        }
    }
}

/** A dialog of text fields, saved together; [extra] goes under the fields. */
@Composable
private fun FieldsDialog(
    title: String,
    labels: List<String>,
    initial: List<String>,
    busy: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    extra: @Composable (List<MutableState<String>>) -> Unit = {},
    onConfirm: (List<String>) -> Unit,
) {
    // remember has no keys, so initial is read only when the dialog enters composition; later
    // changes to initial do not overwrite what was typed. labels must not be longer than initial,
    // since values is indexed by label position.
    val values = remember { initial.map { mutableStateOf(it) } }
    // While busy, taps outside the dialog are ignored so a save in progress is not cut off by
    // accident.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(sdp(8))) {
                labels.forEachIndexed { i, label ->
                    OutlinedTextField(values[i].value, { values[i].value = it }, label = { Text(label) }, singleLine = true)
                }
                // extra gets the same states the text fields edit, so it sees what is typed as it
                // is typed.
                extra(values)
                // A null or blank error shows nothing; otherwise the text sits under the fields
                // until the next open or submit clears it.
                if (!error.isNullOrBlank()) Text(error, color = Stellar.pink, fontSize = ssp(13))
            }
        },
        confirmButton = {
            TextButton(enabled = !busy, onClick = { onConfirm(values.map { it.value.trim() }) }) { Text(if (busy) "保存中…" else "保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = CancelLabel) },
    )
}

/** A page of the 我的 tab: ‹ 返回 and its [title] over its cards. */
@Composable
internal fun ProfilePage(title: String, onBack: () -> Unit, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The background is applied before the status-bar insets padding, so it also fills behind the
    // status bar. Scrolling comes after the padding, so the content scrolls inside the inset area.
    Column(
        modifier.fillMaxSize().stellarScreenBackground().windowInsetsPadding(WindowInsets.statusBars)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(sdp(12)),
    ) {
        Row(Modifier.fillMaxWidth().padding(sdp(12)), verticalAlignment = Alignment.CenterVertically) {
            // Padding after clickable makes the 6 sdp margin part of the tap target.
            Text("‹ 返回", Modifier.clickable(onClick = onBack).padding(sdp(6)), color = Stellar.cyan, fontSize = ssp(15))
            // weight(1f) gives the title all the width left after the back label.
            Text(title, Modifier.weight(1f), color = Stellar.cyanSoft, fontSize = ssp(18), fontWeight = FontWeight.Bold)
        }
        content()
    }
}

/** The user's avatar picture from [avatarUrl]; null while loading, without one, or when it fails. */
@Composable
private fun rememberAvatar(avatarUrl: String?): ImageBitmap? = produceState<ImageBitmap?>(null, avatarUrl) {
    // A null or blank URL gives null without any network call. An exception from fetching, or a
    // null from decodeByteArray on bytes that are not an image, also ends as null.
    value = avatarUrl?.takeIf { it.isNotBlank() }?.let { url ->
        runCatching { WordBuddyApi().fetchAvatarBytes(url).let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }.getOrNull()
    }
}.value

/**
 * The RowScope receiver lets this label go into a Row-scoped content slot.
 */
private val CancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("取消",
        color = Stellar.onSurfaceVariant,
    )
}

/**
 * Trailing icon of the invite row; MenuRow places it at the row's end.
 */
@Composable
private fun InviteQrIcon() {
        // A null contentDescription keeps this icon out of accessibility announcements, so it is
        // treated as decoration only.
        Icon(
            imageVector = Icons.Outlined.QrCode2,
            contentDescription = null,
            modifier = Modifier.size(22.sdp),
            tint = Stellar.onSurfaceVariant,
        )
}

/**
 * Held as a value so the unbind dialog can pick its title by key with a plain if.
 */
private val AlipayUnbindTitle: @Composable () -> Unit = @Composable {
        Text("解除支付宝绑定", fontWeight = FontWeight.Bold)
}

/**
 * Paired with AlipayUnbindTitle; the unbind dialog uses this one for the unbindWechat key.
 */
private val WechatUnbindTitle: @Composable () -> Unit = @Composable {
        Text("解除微信绑定", fontWeight = FontWeight.Bold)
}
