package com.vellerio.wordbuddy.ui.gifts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar

/**
 * Both section titles here use size 15 and SemiBold, so change them together to keep headings
 * consistent.
 */
@Composable
private fun LazyItemScope.WithdrawMethodTitle() {
    Text(
        "提现方式",
        color = Stellar.onSurface,
        fontSize = ssp(15),
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun LazyItemScope.WithdrawAmountTitle() {
    Text(
        "提现金额",
        color = Stellar.onSurface,
        fontSize = ssp(15),
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Being file-private lets this share its name with the mall screen's BackIcon. contentDescription
 * gives screen readers a label.
 */
@Composable
private fun BackIcon() {
    Icon(
        Icons.AutoMirrored.Outlined.ArrowBackIos,
        contentDescription = "返回",
        tint = Stellar.onSurface,
    )
}
