/*
 * Names two gift kinds, Points and Life, carrying no data.
 */
package com.vellerio.wordbuddy.ui.academy.legends

enum class CampusPromotionGift {
    Points,
    Life,
}
