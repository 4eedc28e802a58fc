/*
 * Shows a modal Compose dialog that collects the current password, a new password and a
 * confirmation, then hands all three to the caller when the user taps save. The caller owns the
 * isLoading and errorMessage state. While a save is loading, closing the dialog by back press or
 * outside tap is blocked, cancel and save are disabled, and the save label turns into a spinner.
 * The typed values live in this composable's local state, and each of the three inputs is a
 * private PasswordField with its own show/hide toggle.
 */
package com.vellerio.wordbuddy.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar
import com.vellerio.wordbuddy.ui.lookup.LocalStellar

@Composable
fun ChangePasswordDialog(
    isLoading: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onConfirm: (String, String, String) -> Unit
) {
    // The three strings are kept with remember, so they survive recompositions caused by isLoading
    // or errorMessage changing. They are dropped once the dialog leaves composition, so reopening
    // it starts with empty fields.
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }

    val dialogShape = RoundedCornerShape(sdp(24))
    val accentGlow = Stellar.cyan
    val palette = LocalStellar.current
    // In a light palette the save button is filled with the stronger cyan, otherwise with the
    // softer one. Its label and spinner use onPrimary in both cases.
    val accentContainer = if (palette.isLight) Stellar.cyan else Stellar.cyanSoft

    // Dismiss requests are ignored while isLoading is true, so the dialog cannot close in the
    // middle of a request. Turning off the platform default width lets the card span the screen
    // minus its own outer padding.
    Dialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Modifier order matters here. The first padding insets the card from the screen edges.
        // The shadow comes before clip so the cyan glow is not cut off. Background and border are
        // drawn on the clipped rounded shape, and the last padding spaces the content inside the
        // card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = sdp(28))
                .shadow(
                    elevation = 24.dp,
                    shape = dialogShape,
                    ambientColor = accentGlow.copy(alpha = 0.35f),
                    spotColor = accentGlow.copy(alpha = 0.28f)
                )
                .clip(dialogShape)
                .background(Stellar.surfaceContainer.copy(alpha = 0.98f))
                .border(
                    width = 1.dp,
                    color = accentGlow.copy(alpha = 0.45f),
                    shape = dialogShape
                )
                .padding(horizontal = sdp(22), vertical = sdp(20)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "修改密码",
                color = Stellar.cyanSoft,
                fontSize = ssp(22),
                fontWeight = FontWeight.Bold
            )

            Spacer(Modifier.height(sdp(8)))

            // The hint asks for the current password and a new one of at least six characters. No
            // length or match check is done in this file, so enforcing that rule falls to
            // onConfirm's receiver, which reports failures through errorMessage.
            Text(
                text = "请输入当前密码，并设置新密码（至少 6 位）",
                color = Stellar.onSurfaceVariant,
                fontSize = ssp(13)
            )

            Spacer(Modifier.height(sdp(16)))

            PasswordField(
                value = currentPassword,
                onValueChange = { currentPassword = it },
                placeholder = "当前密码"
            )

            Spacer(Modifier.height(sdp(10)))

            PasswordField(
                value = newPassword,
                onValueChange = { newPassword = it },
                placeholder = "新密码"
            )

            Spacer(Modifier.height(sdp(10)))

            PasswordField(
                value = confirmPassword,
                onValueChange = { confirmPassword = it },
                placeholder = "再输入一次新密码"
            )

            // A null, empty or whitespace-only message hides both the text and its spacer. The
            // null check also smart-casts errorMessage to String for the Text call.
            if (!errorMessage.isNullOrBlank()) {
                Spacer(Modifier.height(sdp(10)))
                Text(
                    text = errorMessage,
                    color = Stellar.pink,
                    fontSize = ssp(13)
                )
            }

            Spacer(Modifier.height(sdp(20)))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Cancel calls onDismiss directly and is disabled while loading, matching the gate
                // on outside taps and back presses.
                Text(
                    text = "取消",
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .clickable(enabled = !isLoading) { onDismiss() }
                        .padding(horizontal = sdp(14), vertical = sdp(10)),
                    color = Stellar.onSurfaceVariant,
                    fontSize = ssp(13)
                )

                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(accentContainer)
                        .clickable(enabled = !isLoading) {
                            // Arguments go in the order current, new, confirm, exactly as typed,
                            // with no trimming. For example, entering "abc", "123456" and "12345"
                            // still calls onConfirm; the mismatch has to be caught by the caller.
                            onConfirm(currentPassword, newPassword, confirmPassword)
                        }
                        .padding(horizontal = sdp(18), vertical = sdp(10)),
                    contentAlignment = Alignment.Center
                ) {
                    // The spinner replaces the label inside the same padded pill, so the button
                    // keeps its colour and shape while a save runs.
                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(sdp(16)),
                            color = Stellar.onPrimary,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text(
                            text = "保存",
                            color = Stellar.onPrimary,
                            fontSize = ssp(12),
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.06.em
                        )
                    }
                }
            }
        }
    }
}

/**
 * Single-line password input whose text is hoisted to the caller through value and onValueChange.
 * The visibility flag is local, so each field starts masked and toggles independently of the
 * others.
 */
@Composable
private fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String
) {
    var passwordVisible by remember { mutableStateOf(false) }

    val shape = RoundedCornerShape(sdp(14))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Stellar.surfaceHigh)
            .border(
                width = 1.dp,
                color = Stellar.outline.copy(alpha = 0.55f),
                shape = shape
            )
            .padding(horizontal = sdp(14), vertical = sdp(12)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text area all the row width left after the icon. The Box stacks the
        // placeholder over the input in the same space.
        Box(modifier = Modifier.weight(1f)) {
            // When hidden, the text is masked by PasswordVisualTransformation, which changes only
            // how it is drawn and not the value passed to onValueChange. The Password keyboard
            // type asks the IME for a password-style keyboard.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                textStyle = TextStyle(color = Stellar.onSurface, fontSize = ssp(15)),
                cursorBrush = SolidColor(Stellar.cyanBright),
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
            )
            // The placeholder appears only for an empty value. It is declared after the field, so
            // it is drawn on top of it, and it disappears on the first typed character.
            if (value.isEmpty()) {
                Text(
                    placeholder,
                    color = Stellar.onSurfaceVariant.copy(alpha = 0.60f),
                    fontSize = ssp(15)
                )
            }
        }

        // The icon shows the action the tap will take: an open eye while masked, a crossed eye
        // while visible. The content description follows the same rule, reading "show password" or
        // "hide password". This toggle is not tied to the dialog's loading state.
        Icon(
            imageVector = if (passwordVisible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
            contentDescription = if (passwordVisible) "隐藏密码" else "显示密码",
            modifier = Modifier
                .size(sdp(20))
                .clickable { passwordVisible = !passwordVisible },
            tint = Stellar.onSurfaceVariant
        )
    }
}
