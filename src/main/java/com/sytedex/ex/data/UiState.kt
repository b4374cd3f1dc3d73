/*
 * Holds one immutable snapshot of screen state, starting with no profile, empty lists, every busy
 * flag off and setup shown.
 */
package com.sytedex.ex.data

/**
 * As a data class, updates use copy, which keeps every field not named.
 */
data class UiState(
    val config: AppConfig = AppConfig(),
    val profile: ExProfile? = null,
    val messages: List<ChatMessage> = emptyList(),
    val intake: IntakeInput = IntakeInput(),
    val versions: List<ProfileVersion> = emptyList(),
    val showSetup: Boolean = true,
    val draft: String = "",
    val status: String = "未加载",
    val busy: Boolean = false,
    val compiling: Boolean = false,
    val memoryBusy: Boolean = false,
    val chatFailure: ChatFailure? = null,
    val storageWarning: String = "",
    val locationText: String = "",
    val weatherText: String = "",
    val contextHint: String = "",
    val lastCompiled: String = ""
)
