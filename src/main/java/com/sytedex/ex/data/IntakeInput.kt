/*
 * Serializable record of six free-text intake fields, each defaulting to an empty string.
 */
package com.sytedex.ex.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when a field's key is absent.
 */
@Serializable
data class IntakeInput(
    val nickname: String = "",
    val basicInfo: String = "",
    val personaInput: String = "",
    val sampleMessages: String = "",
    val behaviorExamples: String = "",
    val oocBoundaries: String = ""
)
