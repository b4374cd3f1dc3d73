/*
 * Invoking this callback sets the shared pin-memory flag to true.
 */
package com.sytedex.ex

import androidx.compose.runtime.MutableState

class ShowPinMemoryAction(
    private val showPinMemory: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { showPinMemory.value = true }
}
