package com.vellerio.wordbuddy.ui.components

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.vellerio.wordbuddy.data.Definition
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar

/** Opens the system picker for one image; [onPicked] gets its uri (nothing when cancelled). */
@Composable
fun rememberImagePickerLauncher(onPicked: (Uri) -> Unit): () -> Unit {
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(onPicked)
    }
    return remember(launcher) { { launcher.launch("image/*") } }
}

/**
 * Where the mnemonic picture comes from: an AI picture made from a description (seeded with the
 * word's first meanings), or, with [showGalleryOption], one picked from the gallery. Closes itself
 * when a generation ends without [error].
 */
@Composable
fun ImageSourceDialog(
    definitions: List<Definition>,
    isLoading: Boolean,
    error: String?,
    onPickImage: () -> Unit,
    onGenerateAi: (String) -> Unit,
    onDismiss: () -> Unit,
    onGalleryWithoutAi: () -> Unit,
    showGalleryOption: Boolean,
) {
    val prompt = remember { mutableStateOf(definitions.filterNot { it.isUserAdded }.take(2).joinToString("；") { it.meaning }) }
    val started = remember { mutableStateOf(false) }
    LaunchedEffect(isLoading) {
        if (isLoading) started.value = true else if (started.value && error == null) onDismiss()
    }
    StellarDialogColumn(title = "AI 助记配图", onDismiss = onDismiss) {
        DialogField(prompt.value, { prompt.value = it }, "描述你想要的画面…")
        when {
            isLoading -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.sdp())) {
                CircularProgressIndicator(Modifier.size(20.sdp()), color = Stellar.cyan, strokeWidth = 2.dp)
                Text("生成中…", color = Stellar.onSurfaceVariant, fontSize = 14.ssp())
            }
            error != null -> Text(error, color = Stellar.pink, fontSize = 13.ssp())
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.sdp(), Alignment.End)) {
            DialogButton("取消", primary = false, onClick = onDismiss)
            if (showGalleryOption) {
                DialogButton("从相册选择", primary = false) {
                    onGalleryWithoutAi()
                    onPickImage()
                }
            }
            DialogButton("AI 生成", enabled = !isLoading && prompt.value.isNotBlank()) { onGenerateAi(prompt.value.trim()) }
        }
    }
}

/** The frame of the lookup dialogs: a glowing card with a [title] over [content]. */
@Composable
internal fun StellarDialogColumn(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(sdp(24))
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = sdp(20)).clip(shape)
                .background(Stellar.surfaceContainer).border(1.dp, Stellar.cyan.copy(alpha = 0.45f), shape)
                .padding(horizontal = sdp(20), vertical = sdp(18)),
            verticalArrangement = Arrangement.spacedBy(12.sdp()),
        ) {
            Text(title, color = Stellar.cyan, fontSize = ssp(20), fontWeight = FontWeight.Bold)
            content()
        }
    }
}

/** A one-field text input; [placeholder] shows while empty and names the field for accessibility. */
@Composable
internal fun DialogField(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(sdp(12))
    Box(
        modifier.fillMaxWidth().clip(shape).background(Stellar.surfaceHigh)
            .border(1.dp, Stellar.outline.copy(alpha = 0.55f), shape).padding(horizontal = sdp(12), vertical = sdp(10)),
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = placeholder },
            textStyle = TextStyle(color = Stellar.onSurface, fontSize = ssp(15)),
            cursorBrush = SolidColor(Stellar.cyanBright),
        )
        if (value.isEmpty()) Text(placeholder, color = Stellar.onSurfaceVariant.copy(alpha = 0.6f), fontSize = ssp(15))
    }
}

/** A pill button of the lookup dialogs; [primary] fills it in cyan. */
@Composable
internal fun DialogButton(label: String, primary: Boolean = true, enabled: Boolean = true, onClick: () -> Unit) {
    Text(
        label,
        Modifier.clip(RoundedCornerShape(999.dp))
            .background(if (primary) Stellar.cyan.copy(alpha = if (enabled) 1f else 0.4f) else Stellar.surfaceHigh)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = sdp(14), vertical = sdp(9)),
        color = if (primary) Stellar.onPrimary else Stellar.onSurfaceVariant,
        fontSize = ssp(13),
        fontWeight = FontWeight.Bold,
    )
}
