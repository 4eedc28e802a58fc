/*
 * Pairs an opening stage and optional caption with a suspending speech action.
 */
package com.vellerio.wordbuddy.ui.academy.news

internal class OpeningLine(val stage: OpeningStage, val caption: String = "", val speak: suspend () -> Unit)
