/*
 * Invoking this callback sets the shared correction flag to true.
 */
package com.sytedex.ex

import androidx.compose.runtime.MutableState

class ShowCorrectionAction(
    private val showCorrection: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { showCorrection.value = true }
}
