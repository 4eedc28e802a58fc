/*
 * Holds a titled copy count as an immutable value: copied out of total.
 */
package com.vellerio.wordbuddy.ui

data class CatalogCopyProgress(
    val title: String,
    val copied: Int,
    val total: Int,
)
