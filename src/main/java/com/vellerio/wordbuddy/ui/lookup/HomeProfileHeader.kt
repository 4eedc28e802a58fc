/*
 * Two overloads of HomeProfileHeader draw the same top bar: a full-width Box held below the status
 * bar, a centered bold title, and icon buttons pinned to its start and end edges. The first
 * overload serves sub-pages, where a back handler switches the title to a caller-supplied page
 * title. The second serves the home screen with buddies, lens and profile buttons. Both overloads
 * reuse SmartLensButton for the optional end-side action, and horizontal title padding keeps the
 * text clear of the corner buttons, ellipsizing it on one line instead.
 */
package com.vellerio.wordbuddy.ui.lookup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.ArrowBackIosNew
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp

/**
 * Every parameter has a default, so a call with no arguments resolves to this overload rather than
 * the home one, whose first three parameters are required.
 */
@Composable
fun HomeProfileHeader(
  modifier: Modifier = Modifier,
  onBack: (() -> Unit)? = null,
  title: String? = null,
  onAction: (() -> Unit)? = null,
) {
  // The inset padding comes before height, so the bar's total height is the status bar inset plus
  // 56, not 56 with the inset eating into it.
  Box(
    modifier = modifier
      .fillMaxWidth()
      .windowInsetsPadding(WindowInsets.statusBars)
      .height(56.sdp())
      .padding(horizontal = 12.sdp()),
    contentAlignment = Alignment.Center,
  ) {
    // The title argument is only read in this branch; without onBack the app name is shown and any
    // title is ignored.
    if (onBack != null) {
      Icon(
        imageVector = Icons.Outlined.ArrowBackIosNew,
        contentDescription = "返回",
        modifier = Modifier
          .align(Alignment.CenterStart)
          .size(40.sdp())
          .clickable(role = androidx.compose.ui.semantics.Role.Button, onClick = onBack)
          .padding(10.sdp()),
        tint = Stellar.onSurface,
      )
      // A null or blank title falls back to the app name: "  " trims to "", ifEmpty maps that to
      // null, and the elvis supplies the default.
      val pageTitle = title?.trim()?.ifEmpty { null } ?: "你的词搭子"
      Text(
        pageTitle,
        modifier = Modifier.padding(horizontal = 48.sdp()),
        color = Stellar.cyanSoft,
        fontSize = 18.ssp(),
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
    } else {
      // Padding is only reserved when an end action exists, so with no buttons at all the title
      // may use the full bar width.
      Text(
        "你的词搭子",
        modifier = if (onAction != null) Modifier.padding(horizontal = 48.sdp()) else Modifier,
        color = Stellar.cyanSoft,
        fontSize = 20.ssp(),
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
    }
    // Declared after the title, so the button draws above it at the end edge.
    if (onAction != null) SmartLensButton(onAction, Modifier.align(Alignment.CenterEnd))
  }
}

/** The "智能镜头" action that opens the smart lens. */
@Composable
private fun SmartLensButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
  IconButton(onClick = onClick, modifier = modifier) {
    Icon(
      imageVector = Icons.Outlined.DocumentScanner,
      contentDescription = "智能镜头",
      modifier = Modifier.size(24.sdp()),
      tint = Stellar.cyan,
    )
  }
}

/**
 * The home screen's header: the app name, a buddies button at the start and the smart lens and
 * profile buttons at the end; each button shows only when its handler is given.
 */
@Composable
fun HomeProfileHeader(
  onOpenBuddies: (() -> Unit)?,
  buddyContentDescription: String?,
  onOpenProfile: (() -> Unit)?,
  modifier: Modifier = Modifier,
  onAction: (() -> Unit)? = null,
) {
  Box(
    modifier = modifier
      .fillMaxWidth()
      .windowInsetsPadding(WindowInsets.statusBars)
      .height(56.sdp())
      .padding(horizontal = 12.sdp()),
    contentAlignment = Alignment.Center,
  ) {
    if (onOpenBuddies != null) {
      IconButton(onClick = onOpenBuddies, modifier = Modifier.align(Alignment.CenterStart)) {
        Icon(Icons.Outlined.Groups, buddyContentDescription, Modifier.size(24.sdp()), tint = Stellar.cyan)
      }
    }
    // Unlike the sub-page overload, the title is always padded here, whichever buttons are
    // present.
    Text(
      "你的词搭子",
      modifier = Modifier.padding(horizontal = 48.sdp()),
      color = Stellar.cyanSoft,
      fontSize = 20.ssp(),
      fontWeight = FontWeight.Bold,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    // The Row places the lens button before the profile button when both handlers are given; with
    // neither, it is empty.
    Row(Modifier.align(Alignment.CenterEnd)) {
      if (onAction != null) SmartLensButton(onAction)
      if (onOpenProfile != null) {
        IconButton(onClick = onOpenProfile) {
          Icon(Icons.Outlined.AccountCircle, "我的", Modifier.size(24.sdp()), tint = Stellar.cyan)
        }
      }
    }
  }
}
