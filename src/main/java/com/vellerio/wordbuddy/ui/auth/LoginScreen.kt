/*
 * Renders the sign-in screen with WeChat and Alipay buttons, a brand header, a legal-consent
 * footer and a full-screen dialog that shows the agreement texts. The caller supplies the loading
 * flag, the error text and the login callbacks. LoginScreen keeps only the consent state, the
 * consent error and which legal document is open. Each login tap goes through requireAgreement, so
 * the caller's callback runs only after the footer checkbox is ticked. The footer's links set the
 * open document, which makes LegalDocumentDialog appear until it is dismissed.
 */
package com.vellerio.wordbuddy.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBackIosNew
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.vellerio.wordbuddy.R
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar
import com.vellerio.wordbuddy.ui.lookup.stellarGlass
import com.vellerio.wordbuddy.ui.lookup.stellarScreenBackground
import com.vellerio.wordbuddy.ui.settings.LegalDocuments

/**
 * Login progress and failure come in as parameters, so the caller must flip loading and error as
 * its login flow advances; this composable only gates the taps on consent.
 */
@Composable
fun LoginScreen(
    loading: Boolean,
    error: String?,
    wechatEnabled: Boolean,
    onWechatLogin: () -> Unit,
    onAlipayLogin: () -> Unit,
    modifier: Modifier = Modifier,
    notice: String? = null,
    onBack: () -> Unit
) {
    // Saved with rememberSaveable, so the tick survives configuration changes and process
    // recreation. It starts false, which blocks every login tap until the user ticks the box.
    var agreed by rememberSaveable { mutableStateOf(false) }
    // Held with plain remember, so the consent error is dropped on recreation. It is cleared only
    // when the box is ticked; unticking later does not bring the message back.
    var agreementError by remember { mutableStateOf<String?>(null) }
    // Holds a title and body pair; a non-null value is what makes the dialog below render, and
    // dismissing resets it to null.
    var legalDocument by remember { mutableStateOf<Pair<String, String>?>(null) }
    // The outer column holds the scrolling content above the footer, which keeps the footer pinned
    // at the bottom.
    Column(
        modifier
            .fillMaxSize()
            .stellarScreenBackground()
            .windowInsetsPadding(WindowInsets.statusBars)
            .windowInsetsPadding(WindowInsets.navigationBars)
    ) {
    // weight(1f) gives this column only the height left after the footer, so verticalScroll
    // scrolls within that space instead of pushing the footer off screen.
    Column(
        Modifier
            .weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.sdp()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
            IconButton(onClick = onBack) {
                Icon(Icons.Outlined.ArrowBackIosNew, "返回", tint = Stellar.cyanSoft)
            }
        }

        BrandMark()
        Spacer(Modifier.height(28.sdp()))

        // A null, empty or whitespace-only notice shows nothing, including its spacer.
        if (!notice.isNullOrBlank()) {
            Text(
                notice,
                color = Stellar.cyanSoft,
                fontSize = 14.ssp(),
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(14.sdp()))
        }

        Column(
            Modifier
                .fillMaxWidth()
                .stellarGlass(true)
                .padding(18.sdp()),
            verticalArrangement = Arrangement.spacedBy(12.sdp())
        ) {
            // Disabled if the caller turns WeChat off or a login is in progress. For example,
            // wechatEnabled true with loading true gives enabled false.
            SocialLoginButton(
                icon = R.drawable.ic_wechat,
                text = "微信登录",
                enabled = wechatEnabled && !loading,
                onClick = { requireAgreement(agreed, { agreementError = it }, onWechatLogin) }
            )
            // Unlike WeChat, this button is gated only by loading.
            SocialLoginButton(
                icon = R.drawable.ic_alipay,
                text = "支付宝登录",
                enabled = !loading,
                onClick = { requireAgreement(agreed, { agreementError = it }, onAlipayLogin) }
            )
            // The spinner appears under the buttons only while loading, alongside the disabled
            // buttons.
            if (loading) {
                CircularProgressIndicator(
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .size(22.sdp()),
                    strokeWidth = 2.dp,
                    color = Stellar.cyan
                )
            }
            // This is the caller's login error. The consent error is shown separately in the
            // footer.
            if (!error.isNullOrBlank()) {
                Text(error, color = Stellar.pink, fontSize = 13.ssp())
            }
        }
    }

    // Placed outside the weighted scroll column, so the checkbox and links stay visible however
    // long the content above is.
    LoginLegalFooter(
        agreed = agreed,
        agreementError = agreementError,
        onAgreedChange = {
            agreed = it
            if (it) agreementError = null
        },
        onOpenUserAgreement = { legalDocument = "用户协议" to LegalDocuments.agreement },
        onOpenPrivacyAgreement = { legalDocument = "隐私协议" to LegalDocuments.privacy },
        modifier = Modifier.padding(horizontal = 16.sdp(), vertical = 8.sdp())
    )
    }

    // Rendered after the screen column so the dialog sits above it. The pair is destructured into
    // title and body.
    legalDocument?.let { (title, body) ->
        LegalDocumentDialog(
            title = title,
            body = body,
            onDismiss = { legalDocument = null }
        )
    }
}

/**
 * A plain function rather than a composable, called from click handlers. With agreed true it runs
 * onAccepted. With agreed false it only passes the consent message to setError, which LoginScreen
 * wires into agreementError, and no login callback runs.
 */
private fun requireAgreement(
    agreed: Boolean,
    setError: (String?) -> Unit,
    onAccepted: () -> Unit
) {
    if (agreed) {
        onAccepted()
    } else {
        setError("请先阅读并同意《用户协议》和《隐私协议》")
    }
}

/**
 * Passing enabled as false makes clickable ignore taps. The icon is dimmed to half alpha and the
 * label switches to the variant colour.
 */
@Composable
private fun SocialLoginButton(
    icon: Int,
    text: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // clip comes before background and clickable, so both the fill and the press ripple follow the
    // rounded corners. padding comes after clickable, so the whole padded row is the touch target.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.sdp()))
            .background(Stellar.surfaceHigh)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(12.sdp()),
        horizontalArrangement = Arrangement.spacedBy(10.sdp(), Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the label text beside it already names the
        // action.
        Image(
            painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(27.sdp()),
            alpha = if (enabled) 1f else 0.5f
        )
        Text(text, color = if (enabled) Stellar.onSurface else Stellar.onSurfaceVariant, fontSize = 16.ssp())
    }
}

/**
 * Draws a 132-size translucent circle with the 104-size logo centred on it, followed by the app
 * name and a subtitle.
 */
@Composable
fun BrandMark() {
    val logoShape = RoundedCornerShape(28.sdp())
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(contentAlignment = Alignment.Center) {
            Box(
                Modifier
                    .size(132.sdp())
                    .clip(CircleShape)
                    .background(Stellar.cyan.copy(alpha = 0.16f))
            )
            // shadow is applied before clip and with clip false, so the cyan glow draws outside
            // the rounded logo bounds. Only the image content is clipped to logoShape.
            Image(
                painterResource(R.drawable.ic_wordbuddy_logo),
                contentDescription = "你的词搭子",
                modifier = Modifier
                    .shadow(
                        elevation = 18.sdp(),
                        shape = logoShape,
                        clip = false,
                        ambientColor = Stellar.cyan.copy(alpha = 0.45f),
                        spotColor = Stellar.cyan.copy(alpha = 0.35f)
                    )
                    .size(104.sdp())
                    .clip(logoShape),
                contentScale = ContentScale.Fit
            )
        }
        Spacer(Modifier.height(16.sdp()))
        Text(
            "你的词搭子",
            color = Stellar.cyanSoft,
            fontSize = 28.ssp(),
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.06.em
        )
        Spacer(Modifier.height(6.sdp()))
        Text("和搭子一起记单词", color = Stellar.onSurfaceVariant, fontSize = 14.ssp())
    }
}

/**
 * Stateless: the tick, the error text and both link actions all come from the caller. Here
 * LoginScreen owns them.
 */
@Composable
fun LoginLegalFooter(
    agreed: Boolean,
    agreementError: String?,
    onAgreedChange: (Boolean) -> Unit,
    onOpenUserAgreement: () -> Unit,
    onOpenPrivacyAgreement: () -> Unit,
    modifier: Modifier = Modifier
) {
    // One style object is shared by both link spans, so the two agreement links always look the
    // same.
    val linkStyle = TextLinkStyles(
        SpanStyle(
            color = Stellar.cyanSoft,
            fontWeight = FontWeight.Bold,
            textDecoration = TextDecoration.Underline
        )
    )
    Column(
        modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = agreed,
                onCheckedChange = onAgreedChange,
                colors = CheckboxDefaults.colors(
                    checkedColor = Stellar.cyan,
                    uncheckedColor = Stellar.onSurfaceVariant,
                    checkmarkColor = Stellar.onPrimary
                )
            )
            // Each withLink wraps its appended title in a LinkAnnotation.Clickable. Tapping that
            // span calls the matching callback, while taps on the plain text around it do nothing.
            // The tags keep the two spans distinct.
            val agreementText = buildAnnotatedString {
                append("我已阅读并同意")
                withLink(
                    LinkAnnotation.Clickable(
                        tag = "user-agreement",
                        styles = linkStyle,
                        linkInteractionListener = LinkInteractionListener {
                            onOpenUserAgreement()
                        }
                    )
                ) {
                    append("《用户协议》")
                }
                append("和")
                withLink(
                    LinkAnnotation.Clickable(
                        tag = "privacy-agreement",
                        styles = linkStyle,
                        linkInteractionListener = LinkInteractionListener {
                            onOpenPrivacyAgreement()
                        }
                    )
                ) {
                    append("《隐私协议》")
                }
            }
            // weight(1f) lets the consent sentence wrap within the width left beside the checkbox
            // instead of overflowing the row.
            Text(
                text = agreementText,
                color = Stellar.onSurfaceVariant,
                fontSize = 12.ssp(),
                modifier = Modifier.weight(1f)
            )
        }
        // Shown below the checkbox row only when non-blank, so clearing it to null removes the
        // line entirely.
        if (!agreementError.isNullOrBlank()) {
            Text(
                agreementError,
                color = Stellar.pink,
                fontSize = 12.ssp(),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 4.sdp())
            )
        }
    }
}

/**
 * Shows a legal text as a full-screen page with a back control and a scrolling body.
 */
@Composable
fun LegalDocumentDialog(title: String, body: String, onDismiss: () -> Unit) {
    // Turning off usePlatformDefaultWidth lets fillMaxSize cover the whole window instead of the
    // platform's narrower dialog width. The system back action also routes to onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .stellarScreenBackground()
                .windowInsetsPadding(WindowInsets.statusBars)
                .windowInsetsPadding(WindowInsets.navigationBars)
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(52.sdp())
                    .padding(horizontal = 8.sdp()),
                contentAlignment = Alignment.TopStart
            ) {
                // The back control is a circle-clipped clickable Box, so its ripple stays round.
                // It calls the same onDismiss as the system dismiss.
                Box(
                    Modifier
                        .align(Alignment.CenterStart)
                        .size(40.sdp())
                        .clip(CircleShape)
                        .clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Outlined.ArrowBackIosNew,
                        "返回",
                        modifier = Modifier.size(18.sdp()),
                        tint = Stellar.cyanSoft
                    )
                }
                // The title is centred in the bar independently of the back button, which is
                // aligned to the start.
                Text(
                    title,
                    modifier = Modifier.align(Alignment.Center),
                    color = Stellar.cyanSoft,
                    fontSize = 18.ssp(),
                    fontWeight = FontWeight.Bold
                )
            }
            // The body takes the remaining height and scrolls on its own. padding follows
            // verticalScroll, so the insets scroll with the text.
            Text(
                body,
                color = Stellar.onSurface,
                fontSize = 14.ssp(),
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.sdp(), vertical = 8.sdp())
            )
        }
    }
}
