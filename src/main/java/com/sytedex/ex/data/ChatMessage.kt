package com.sytedex.ex.data

import java.util.UUID
import kotlinx.serialization.Serializable

/** One chat bubble source; role is "user" or "assistant", and a reply shares its user's turnId. */
@Serializable
data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: String,
    val content: String,
    val turnId: String = "",
    val timeMillis: Long = nowMillis(),
)
