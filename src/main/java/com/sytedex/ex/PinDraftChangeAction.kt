package com.sytedex.ex

import androidx.compose.runtime.MutableState

internal class PinDraftChangeAction(
    private val pinDraftDelegate: MutableState<String>,
) : (String) -> Unit {
    /**
     * Stored as typed; PinMemorySaveAction skips blank drafts when saving.
     */
    override fun invoke(it: String) {
        pinDraftDelegate.value = it
    }
}
