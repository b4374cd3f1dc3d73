/*
 * Callback object that sets the clear-confirm flag to true when invoked.
 */
package com.sytedex.ex

import androidx.compose.runtime.MutableState

class ShowClearConfirmAction(
    private val showClearConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { showClearConfirm.value = true }
}
