package com.vellerio.wordbuddy.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.LocalStellar
import com.vellerio.wordbuddy.ui.lookup.Stellar

@Composable
fun StellarConfirmDialog(
    title: String,
    message: String,
    confirmText: String = "确定",
    cancelText: String = "取消",
    isDanger: Boolean = false,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    onCancel: (() -> Unit)? = null
) {
    val shape = RoundedCornerShape(sdp(24))
    val glow = Stellar.cyan
    val glowSoft = Stellar.cyanSoft
    val palette = LocalStellar.current
    val confirmBg = if (isDanger) {
        Stellar.pink
    } else if (palette.isLight()) {
        Stellar.cyan
    } else {
        Stellar.cyanSoft
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = sdp(28))
                .shadow(
                    elevation = 24.dp,
                    shape = shape,
                    clip = false,
                    ambientColor = glow.copy(alpha = 0.35f),
                    spotColor = glow.copy(alpha = 0.28f)
                )
                .clip(shape)
                .background(Stellar.surfaceContainer.copy(alpha = 0.98f))
                .border(1.dp, glow.copy(alpha = 0.45f), shape)
                .padding(horizontal = sdp(22), vertical = sdp(20))
        ) {
            Text(
                text = title,
                color = glowSoft,
                fontSize = ssp(22),
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(sdp(10)))
            Text(
                text = message,
                color = Stellar.onSurfaceVariant.copy(alpha = 0.92f),
                fontSize = ssp(15),
                lineHeight = ssp(22),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = sdp(420))
                    .verticalScroll(rememberScrollState())
            )
            Spacer(Modifier.height(sdp(22)))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (cancelText.isNotBlank()) {
                    Text(
                        text = cancelText,
                        color = Stellar.onSurfaceVariant,
                        fontSize = ssp(13),
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .clickable(onClick = onCancel ?: onDismiss)
                            .padding(horizontal = sdp(14), vertical = sdp(10))
                    )
                    Spacer(Modifier.padding(horizontal = sdp(4)))
                }
                Text(
                    text = confirmText,
                    color = Stellar.onPrimary,
                    fontSize = ssp(12),
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.06.em,
                    modifier = Modifier
                        .shadow(
                            elevation = if (isDanger) 8.dp else 10.dp,
                            shape = RoundedCornerShape(999.dp),
                            clip = false,
                            ambientColor = confirmBg.copy(alpha = 0.35f),
                            spotColor = confirmBg.copy(alpha = 0.35f)
                        )
                        .clip(RoundedCornerShape(999.dp))
                        .background(confirmBg)
                        .clickable(onClick = onConfirm)
                        .padding(horizontal = sdp(18), vertical = sdp(10))
                )
            }
        }
    }
}

@Composable
fun StellarInputDialog(
    title: String,
    placeholder: String,
    confirmText: String = "确定",
    cancelText: String = "取消",
    errorText: String? = null,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    val input = remember { mutableStateOf("") }
    val shape = RoundedCornerShape(sdp(24))
    val glow = Stellar.cyan
    val glowSoft = Stellar.cyanSoft
    val palette = LocalStellar.current
    val confirmBg = if (palette.isLight()) {
        Stellar.cyan
    } else {
        Stellar.cyanSoft
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = sdp(28))
                .shadow(
                    elevation = 24.dp,
                    shape = shape,
                    clip = false,
                    ambientColor = glow.copy(alpha = 0.35f),
                    spotColor = glow.copy(alpha = 0.28f)
                )
                .clip(shape)
                .background(Stellar.surfaceContainer.copy(alpha = 0.98f))
                .border(1.dp, glow.copy(alpha = 0.45f), shape)
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                    onClick = {}
                )
                .padding(horizontal = sdp(22), vertical = sdp(20))
        ) {
            Text(
                text = title,
                color = glowSoft,
                fontSize = ssp(22),
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(sdp(14)))
            val fieldShape = RoundedCornerShape(sdp(14))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(fieldShape)
                    .background(Stellar.surfaceHigh)
                    .border(1.dp, Stellar.outline.copy(alpha = 0.55f), fieldShape)
                    .padding(horizontal = sdp(14), vertical = sdp(12))
            ) {
                BasicTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    textStyle = TextStyle(
                        color = Stellar.onSurface,
                        fontSize = ssp(15)
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(glowSoft),
                    modifier = Modifier.fillMaxWidth(),
                    decorationBox = { inner ->
                        if (input.value.isEmpty()) {
                            Text(placeholder, color = Stellar.onSurfaceVariant, fontSize = ssp(15))
                        }
                        inner()
                    }
                )
            }
            if (errorText != null) {
                Spacer(Modifier.height(sdp(8)))
                Text(errorText, color = Stellar.pink, fontSize = ssp(12))
            }
            Spacer(Modifier.height(sdp(20)))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = cancelText,
                    color = Stellar.onSurfaceVariant,
                    fontSize = ssp(13),
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .clickable(onClick = onDismiss)
                        .padding(horizontal = sdp(14), vertical = sdp(10))
                )
                Spacer(Modifier.padding(horizontal = sdp(4)))
                Text(
                    text = confirmText,
                    color = Stellar.onPrimary,
                    fontSize = ssp(12),
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.06.em,
                    modifier = Modifier
                        .shadow(
                            elevation = 10.dp,
                            shape = RoundedCornerShape(999.dp),
                            clip = false,
                            ambientColor = confirmBg.copy(alpha = 0.35f),
                            spotColor = confirmBg.copy(alpha = 0.35f)
                        )
                        .clip(RoundedCornerShape(999.dp))
                        .background(confirmBg)
                        .clickable(onClick = { onConfirm(input.value.trim()) })
                        .padding(horizontal = sdp(18), vertical = sdp(10))
                )
            }
        }
    }
}
