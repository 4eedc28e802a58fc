/*
 * Renders a single-line word search field as a row with a search icon, a text field with a
 * placeholder laid over it while empty, and a clear icon shown only when there is text. The text
 * is hoisted: the caller owns value and gets every edit through onValueChange. Tapping the search
 * icon and pressing the keyboard's search action both go through one submit lambda.
 */
package com.vellerio.wordbuddy.ui.lookup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp

/**
 * 查询输入框：左侧搜索图标，中间输入框（为空时显示提示），有内容时右侧显示清除图标。
 */
@Composable
fun LookupInputBox(
    value: String,
    onValueChange: (String) -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Set from the text field's onFocusChanged callback to whether the field currently holds
    // focus.
    val focused = remember { mutableStateOf(false) }
    // The keyboard controller can be null, which is why submit calls hide with a safe call.
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // 搜索触发后隐藏键盘并清除焦点
    val submit = {
        keyboard?.hide()
        focusManager.clearFocus()
        onSubmit()
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .stellarGlass(continuous = true)
            .padding(horizontal = 14.sdp, vertical = 12.sdp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tapping the icon runs submit whatever the text is, so an empty query still reaches
        // onSubmit.
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = "查询",
            modifier = Modifier
                .size(22.sdp)
                .clickable(onClick = submit),
            tint = Stellar.onSurfaceVariant,
        )
        // weight(1f) gives this box all the width the icons leave, so the field narrows when the
        // clear icon appears.
        Box(Modifier.weight(1f).padding(horizontal = 10.sdp)) {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 24.sdp)
                    .onFocusChanged { focused.value = it.isFocused },
                enabled = true,
                readOnly = false,
                singleLine = true,
                textStyle = TextStyle(color = Stellar.onSurface, fontSize = 16.ssp),
                cursorBrush = SolidColor(Stellar.cyanBright),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { submit() }),
            )
            // The placeholder is drawn after the field in the same Box, so it sits on top of it.
            // It depends only on value, so it stays visible while the field is focused and empty.
            if (value.isEmpty()) Text("搜索单词…", color = Stellar.onSurfaceVariant.copy(alpha = 0.5f), fontSize = 16.ssp)
        }
        // Clearing only sends an empty string through onValueChange; the caller must apply it, and
        // focus and onSubmit are left untouched.
        if (value.isNotEmpty()) {
            Icon(
                imageVector = Icons.Outlined.Cancel,
                contentDescription = "清除",
                modifier = Modifier
                    .size(20.sdp)
                    .clickable { onValueChange("") },
                tint = Stellar.onSurfaceVariant,
            )
        }
    }
}
