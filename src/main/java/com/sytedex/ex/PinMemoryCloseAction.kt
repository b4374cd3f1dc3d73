/*
 * No-argument callback that sets the shared showPinMemory state to false when invoked.
 */
package com.sytedex.ex

import androidx.compose.runtime.MutableState

internal class PinMemoryCloseAction(
    private val showPinMemory: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPinMemory.value = false
    }
}
