/*
 * A shared zero-argument action that does nothing when invoked.
 */
package com.vellerio.wordbuddy.ui.list

internal object NoOpAction : () -> Unit {
  override fun invoke() { /* no-op */ }
}
