/*
 * Describes one change to the points balance; balanceAfter, detail and createdAt may be absent.
 */
package com.vellerio.wordbuddy.data

data class PointsLedgerEntry(
    val id: String,
    val delta: Int,
    val balanceAfter: Int?,
    val reason: String,
    val title: String,
    val detail: String?,
    val createdAt: String?,
)
