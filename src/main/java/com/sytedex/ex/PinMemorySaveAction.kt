package com.sytedex.ex

import androidx.compose.runtime.MutableState
import com.sytedex.ex.vm.MainViewModel

internal class PinMemorySaveAction(
    private val viewModel: MainViewModel,
    private val pinDraftDelegate: MutableState<String>,
    private val showPinMemoryDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Whitespace-only drafts are never pinned, and the field is left uncleared.
        if (pinDraftDelegate.value.isNotBlank()) {
            viewModel.pinMemory(pinDraftDelegate.value)
            pinDraftDelegate.value = ""
        }
        // Runs whether or not anything was saved.
        showPinMemoryDelegate.value = false
    }
}
