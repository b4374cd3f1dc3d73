/*
 * Holds one remembered item with a default for every field, so kotlinx serialization can decode
 * records that omit fields.
 */
package com.sytedex.ex.data

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Each construction that omits id, createdAt or lastUsedAt computes a fresh random UUID and new
 * timestamps for them.
 */
@Serializable
data class MemoryItem(
    val id: String = UUID.randomUUID().toString(),
    val kind: String = "fact",
    val content: String = "",
    val evidence: String = "",
    val keywords: List<String> = emptyList(),
    val salience: Int = 3,
    val source: String = "chat",
    val createdAt: Long = nowMillis(),
    val lastUsedAt: Long = nowMillis(),
    val useCount: Int = 0
)
