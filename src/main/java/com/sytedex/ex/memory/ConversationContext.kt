/*
 * Splits a flat chat history into turns, where each user message opens a new turn and the messages
 * after it join that turn. It then picks either the newest turns that fit a character budget, to
 * send to the model, or the older turns that fall outside the recent window and are not yet
 * summarized. Every public method runs normalizeTurns first, because grouping only compares
 * turnIds and needs them filled in.
 */
package com.sytedex.ex.memory

import com.sytedex.ex.data.ChatMessage
import com.sytedex.ex.net.ApiMessage
import java.util.UUID
import kotlin.collections.ArrayDeque

/**
 * 对话视为「消息树」：
 * - 一个用户提问 + 助手的回复应属于同一分支（同一个 turnId）。
 * - 在线程很长时，不把全部历史送给模型，而是只取最近几个完整回合。
 */
object ConversationContext {
    const val RECENT_TURNS = 8
    const val MAX_CONTEXT_CHARS = 12_000

    fun normalizeTurns(messages: List<ChatMessage>): List<ChatMessage> {
        var currentTurn = ""
        return messages.map { message ->
            if (message.role == "user") currentTurn = message.turnId.ifBlank { UUID.randomUUID().toString() }
            // Messages before the first user message share the first such message's turnId, or
            // else "legacy-" plus its time.
            if (currentTurn.isBlank()) currentTurn = message.turnId.ifBlank { "legacy-${message.timeMillis}" }
            if (message.turnId.isBlank()) message.copy(turnId = currentTurn) else message
        }
    }

    fun recentApiMessages(
        messages: List<ChatMessage>,
        maxTurns: Int = RECENT_TURNS,
        maxChars: Int = MAX_CONTEXT_CHARS,
    ): List<ApiMessage> {
        val normalized = normalizeTurns(messages)
        val turns = groupByPreservingOrder(normalized) { it.turnId }.takeLast(maxTurns)
        val selected = ArrayDeque<List<ChatMessage>>()
        var chars = 0
        // Walks from the newest turn backwards and keeps whole turns only. The newest turn is
        // always kept, even if it alone exceeds maxChars. With turns of 5000, 6000 and 4000 chars
        // (newest last) and a 12000 limit: 4000 is kept, 10000 is kept, and 15000 breaks.
        for (turn in turns.asReversed()) {
            val turnChars = turn.sumOf { it.content.length }
            if (selected.isNotEmpty() && chars + turnChars > maxChars) break
            selected.addFirst(turn)
            chars += turnChars
        }
        return selected.flatten().map { ApiMessage(it.role, it.content) }
    }

    fun messagesEligibleForSummary(
        messages: List<ChatMessage>,
        summarizedThroughMillis: Long,
    ): List<ChatMessage> {
        val normalized = normalizeTurns(messages)
        val turns = groupByPreservingOrder(normalized) { it.turnId }
        // With RECENT_TURNS or fewer turns, everything is still inside the recent window, so
        // nothing is returned.
        if (turns.size <= RECENT_TURNS) return emptyList()
        val cutoffTurns = turns.dropLast(RECENT_TURNS)
        return cutoffTurns.flatten().filter { it.timeMillis > summarizedThroughMillis }
    }

    /**
     * Counts distinct ids, so a turnId that reappears later counts once here but forms separate
     * groups in groupByPreservingOrder.
     */
    fun turnCount(messages: List<ChatMessage>): Int =
        normalizeTurns(messages).map { it.turnId }.distinct().size

    private fun <T, K> groupByPreservingOrder(items: List<T>, key: (T) -> K): List<List<T>> {
        val out = mutableListOf<MutableList<T>>()
        var previous: K? = null
        items.forEach { item ->
            val current = key(item)
            // Only adjacent items with equal keys are merged.
            if (out.isEmpty() || current != previous) out.add(mutableListOf())
            out.last() += item
            previous = current
        }
        return out
    }
}
