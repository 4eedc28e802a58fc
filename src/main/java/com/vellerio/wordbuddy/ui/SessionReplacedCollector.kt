/*
 * Passes each emitted string to the view model's onSessionReplaced and suspends until that call
 * returns.
 */
package com.vellerio.wordbuddy.ui

import kotlinx.coroutines.flow.FlowCollector

/** 收到会话被替换的通知后交给 ViewModel 处理 */
internal class SessionReplacedCollector(
    private val model: VocabViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        model.onSessionReplaced(value)
    }
}
