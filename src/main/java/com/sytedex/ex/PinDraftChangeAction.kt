/*
 * Text-change callback that writes each new value unchanged into the shared pinDraft state.
 */
package com.sytedex.ex

import androidx.compose.runtime.MutableState

internal class PinDraftChangeAction(
    private val pinDraft: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        pinDraft.value = it
    }
}
