/*
 * Holds the word list screen's fixed composable lambdas as singleton fields, so each label, icon
 * and empty-state message is created once and the same instance is reused wherever the screen
 * needs it. None takes arguments beyond its scope receiver. Text sizes go through ssp, icon sizes
 * and spacing through sdp, and colours come from Stellar or fixed values.
 */
package com.vellerio.wordbuddy.ui.list

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBackIosNew
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar

object ComposableSingletons {
    object WordListScreenKt {
        @JvmField
        val MoreLabel: @Composable () -> Unit = { Text("···", color = Stellar.cyan, fontSize = ssp(18), fontWeight = FontWeight.Bold) }

        /**
         * The BoxScope receiver means this must be invoked inside a Box's content slot.
         */
        @JvmField
        val EmptyListMessage: @Composable BoxScope.() -> Unit = {
            Box(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                contentAlignment = Alignment.Center
            ) {
                // Tells the user the list is empty and that words are added by looking them up on
                // the home page and tapping the star.
                Text("还没有生词，去首页查词并点星星收藏",
                    color = Stellar.onSurfaceVariant, fontSize = ssp(15))
            }
        }

        /**
         * maxLines = 1 keeps the action label from wrapping to a second line.
         */
        @JvmField
        val MoveActionLabel: @Composable () -> Unit = { Text("移动到", color = Color.White, fontSize = ssp(15), fontWeight = FontWeight.Medium, maxLines = 1) }

        /**
         * The RowScope receiver fits Row-scoped content slots such as a button's content.
         */
        @JvmField
        val GotItLabel: @Composable RowScope.() -> Unit = { Text("知道了", color = Color(0xFF593300), fontWeight = FontWeight.Bold) }

        @JvmField
        val FavoriteActionLabel: @Composable () -> Unit = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The icon's content description matches the visible label text.
                Icon(Icons.Outlined.StarBorder, "收藏到…", Modifier.size(sdp(22)), Color.White)
                Spacer(Modifier.height(sdp(2)))
                Text("收藏到…", color = Color.White, fontSize = ssp(13), fontWeight = FontWeight.Medium, maxLines = 1)
            }
        }

        @JvmField
        val BackIcon: @Composable () -> Unit = { Icon(Icons.Outlined.ArrowBackIosNew, "返回", Modifier.size(sdp(18)), Stellar.onSurfaceVariant) }

        @JvmField
        val DeleteActionLabel: @Composable () -> Unit = { Text("删除", color = Color.White, fontSize = ssp(15), fontWeight = FontWeight.Medium) }
    }
}
