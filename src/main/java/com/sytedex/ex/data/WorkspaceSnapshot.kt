/*
 * Groups config, profile, messages, intake and versions into one serializable snapshot, with a
 * default for every field.
 */
package com.sytedex.ex.data

import kotlinx.serialization.Serializable

/**
 * The defaults let kotlinx.serialization decode encoded data that lacks any of these fields.
 */
@Serializable
data class WorkspaceSnapshot(
    val schemaVersion: Int = 2,
    val config: AppConfig = AppConfig(),
    val profile: ExProfile? = null,
    val messages: List<ChatMessage> = emptyList(),
    val intake: IntakeInput = IntakeInput(),
    val versions: List<ProfileVersion> = emptyList(),
    val showSetup: Boolean = true,
)
