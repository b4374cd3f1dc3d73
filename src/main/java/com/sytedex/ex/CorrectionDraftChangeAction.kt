/*
 * Text-change callback that copies each new value, unfiltered, into the shared correctionDraft
 * state.
 */
package com.sytedex.ex

import androidx.compose.runtime.MutableState

internal class CorrectionDraftChangeAction(
    private val correctionDraft: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        correctionDraft.value = it
    }
}
