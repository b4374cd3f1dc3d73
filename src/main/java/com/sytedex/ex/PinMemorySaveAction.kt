/*
 * Passes a non-blank pinDraft to the view model, clears the draft, and sets showPinMemory false
 * either way.
 */
package com.sytedex.ex

import androidx.compose.runtime.MutableState
import com.sytedex.ex.vm.MainViewModel

internal class PinMemorySaveAction(
    private val viewModel: MainViewModel,
    private val pinDraft: MutableState<String>,
    private val showPinMemory: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Whitespace-only drafts are not saved and are left as typed.
        if (pinDraft.value.isNotBlank()) {
            viewModel.pinMemory(pinDraft.value)
            pinDraft.value = ""
        }
        showPinMemory.value = false
    }
}
