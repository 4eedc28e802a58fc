/*
 * Holds one page of ledger entries together with the current balance and total entry count.
 */
package com.vellerio.wordbuddy.data

data class PointsLedgerPage(
    val balance: Int,
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val items: List<PointsLedgerEntry>,
)
