/*
 * No-argument callback that sets the shared showCorrection state to false when invoked.
 */
package com.sytedex.ex

import androidx.compose.runtime.MutableState

internal class CloseCorrectionAction(
    private val showCorrection: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCorrection.value = false
    }
}
