package com.sytedex.ex

import androidx.compose.runtime.MutableState

internal class PinMemoryCloseAction(
    private val showPinMemoryDelegate: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Dismisses without saving; the pin draft is not cleared here.
     */
    override fun invoke() {
        showPinMemoryDelegate.value = false
    }
}
