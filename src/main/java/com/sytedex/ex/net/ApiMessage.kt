package com.sytedex.ex.net

/** One chat-completions message: role is "system", "user" or "assistant". */
data class ApiMessage(
    val role: String,
    val content: String,
)
