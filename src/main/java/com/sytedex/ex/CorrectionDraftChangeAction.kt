package com.sytedex.ex

import androidx.compose.runtime.MutableState

internal class CorrectionDraftChangeAction(
    private val correctionDraftDelegate: MutableState<String>,
) : (String) -> Unit {
    /**
     * Stores every edit verbatim, including blank text, with no trimming.
     */
    override fun invoke(it: String) {
        correctionDraftDelegate.value = it
    }
}
