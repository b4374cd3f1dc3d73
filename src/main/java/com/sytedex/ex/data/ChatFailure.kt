package com.sytedex.ex.data

/** The user message whose reply failed, kept so that retry can send it again. */
data class ChatFailure(
    val userMessageId: String,
    val turnId: String,
)
