/*
 * An immutable, serializable profile record whose properties all have defaults, so it can be built
 * empty and changed through copy.
 */
package com.sytedex.ex.data

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization treats each one as optional when
 * decoding. createdAt and updatedAt call nowIso() again for each instance that does not supply
 * them.
 */
@Serializable
data class ExProfile(
    val nickname: String = "",
    val basicInfo: String = "",
    val personaInput: String = "",
    val sampleMessages: String = "",
    val memoriesText: String = "",
    val personaText: String = "",
    val personaCorrections: List<Correction> = emptyList(),
    val memoriesCorrections: List<Correction> = emptyList(),
    val longTermMemory: List<MemoryItem> = emptyList(),
    val rollingSummary: String = "",
    val summarizedThroughMillis: Long = 0L,
    val memoryProcessedThroughMillis: Long = 0L,
    val turnsSinceMemory: Int = 0,
    val qualityScore: Int = 0,
    val qualityNotes: List<String> = emptyList(),
    val version: Int = 1,
    val createdAt: String = nowIso(),
    val updatedAt: String = nowIso(),
)
