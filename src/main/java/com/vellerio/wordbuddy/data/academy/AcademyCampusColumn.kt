/*
 * One board column: a stage name and its tiles.
 */
package com.vellerio.wordbuddy.data.academy

data class AcademyCampusColumn(val stage: String, val tiles: List<AcademyCampusTile>)
