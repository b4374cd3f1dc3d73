package com.sytedex.ex.data

/** How much 清空 forgets besides the visible chat. */
enum class ClearChatMode {
    VISIBLE_ONLY,
    WITH_SUMMARY,
    WITH_AUTO_MEMORY,
}
