/*
 * Maintains a list of memory cards: it merges newly extracted cards, ranks cards against a query
 * for injection, records which were used, and trims the list once it grows too large. Each
 * function takes lists and returns new lists without changing its inputs, so callers must store
 * the result. A typical turn calls addExtracted, then retrieve, then markUsed. Trimming runs
 * needsConsolidation, then consolidationCandidates, then applyConsolidation with the merged cards
 * built from those candidates. Both duplicate detection and retrieval scoring rest on the token
 * sets from semanticTokens.
 */
package com.sytedex.ex.memory

import com.sytedex.ex.data.MemoryItem

/**
 * 记忆引擎：纯 Kotlin（含模型无关的纯函数），仅负责「记忆卡片状态」——
 * 合并新记忆、按相关性取 Top-K、标记使用、判断是否需要整理。
 */
object MemoryEngine {

    /** 工作记忆窗口大小（消息条数）。 */
    const val WORKING_WINDOW = 12

    /** 每次检索注入的情景记忆上限。 */
    const val RETRIEVE_TOP_K = 6

    /** 总卡片超过此数才触发整理。 */
    const val MAX_ITEMS = 80

    /** 「情绪残留」类一次性状态的本地 TTL —— 3 天后自然退役。 */
    private const val EMOTION_TTL_MS = 1000L * 60 * 60 * 24 * 3

    /**
     * 合并抽取到的新记忆进现有列表。
     *   - 内容归一化后为空 → 跳过；
     *   - 与已有卡片近似等价（同类、无极性冲突、语义重叠高）→ 保留更高 salience，合并关键词/证据；
     *   - 否则追加。
     */
    fun addExtracted(existing: List<MemoryItem>, extracted: List<MemoryItem>): List<MemoryItem> {
        if (extracted.isEmpty()) return existing
        val result = existing.toMutableList()
        for (incoming in extracted) {
            val norm = normalize(incoming.content)
            if (norm.isBlank()) continue
            // The search also covers cards appended earlier in this same loop, so near-duplicates
            // inside one extracted batch collapse into one card.
            val dupIdx = result.indexOfFirst { likelyEquivalent(it, incoming) }
            if (dupIdx >= 0) {
                // 已存在相似的：保留更高 salience，并合并关键词/证据
                val old = result[dupIdx]
                val mergedSalience = maxOf(old.salience, incoming.salience)
                // The old keywords come first, so once the old card has eight keywords, every
                // incoming keyword is dropped.
                val mergedKw = (old.keywords + incoming.keywords).distinct().take(8)
                // The old card keeps its id, kind and content. Evidence is replaced only when the
                // old evidence is blank.
                result[dupIdx] = old.copy(
                    salience = mergedSalience,
                    keywords = mergedKw,
                    evidence = old.evidence.ifBlank { incoming.evidence },
                )
            } else {
                result.add(incoming)
            }
        }
        return result
    }

    /**
     * 取相关的情景记忆（模型无关）：情绪残留过 TTL 自然退役；无真实语义命中就不注入。
     */
    fun retrieve(items: List<MemoryItem>, query: String, topK: Int = RETRIEVE_TOP_K): List<MemoryItem> {
        if (items.isEmpty()) return emptyList()
        val q = normalize(query)
        val qTokens = semanticTokens(query)
        // A query made only of stop words, punctuation or single isolated CJK characters yields no
        // tokens, so nothing is injected.
        if (q.isBlank() || qTokens.isEmpty()) return emptyList()
        val now = System.currentTimeMillis()
        return items
            .mapNotNull { m ->
                if (m.kind == "emotion" && now - m.createdAt > EMOTION_TTL_MS) return@mapNotNull null
                var score = 0.0
                for (kw in m.keywords) {
                    val nk = normalize(kw); if (nk.length < 2) continue
                    // The match works in either direction on the punctuation-free query. Keywords
                    // shorter than two characters after normalizing are ignored.
                    if (q.contains(nk) || nk.contains(q)) score += 5.0
                }
                val mTokens = semanticTokens(m.content + " " + m.keywords.joinToString(" "))
                val overlap = qTokens.intersect(mTokens).size
                score += overlap * 1.5
                // Salience and recency only add to cards that already have a real hit. Example:
                // one keyword hit plus two shared tokens gives 5 + 3 = 8. Salience 4 adds 1.4, and
                // last use 10 days ago adds 0.8 − 0.3 = 0.5, for 9.9 in total.
                if (score <= 0.0) return@mapNotNull null
                score += m.salience * 0.35
                // A lastUsedAt in the future counts as zero days. The recency bonus reaches zero
                // after about 26.7 days.
                val daysSinceUse = ((now - m.lastUsedAt).coerceAtLeast(0L)) / (1000.0 * 60 * 60 * 24)
                score += (0.8 - 0.03 * daysSinceUse).coerceAtLeast(0.0)
                m to score
            }
            .sortedByDescending { it.second }
            .take(topK)
            .map { it.first }
    }

    /** 把这次选用的卡的 lastUsedAt 设为当前时间、useCount +1，使「用过」参与相关性排序。 */
    fun markUsed(items: List<MemoryItem>, used: List<MemoryItem>): List<MemoryItem> {
        if (used.isEmpty()) return items
        // Cards are matched by id only, so a used card whose id is not in items changes nothing.
        val ids = used.map { it.id }.toSet()
        val now = System.currentTimeMillis()
        return items.map {
            if (it.id in ids) it.copy(lastUsedAt = now, useCount = it.useCount + 1) else it
        }
    }

    /**
     * The check is strictly greater than, so exactly 80 cards does not trigger trimming.
     */
    fun needsConsolidation(items: List<MemoryItem>): Boolean = items.size > MAX_ITEMS

    /**
     * 挑整理候选。
     * 策略：按 salience 升序（低价值丢最先）→ lastUsedAt 升序（久未用先丢）。
     */
    fun consolidationCandidates(items: List<MemoryItem>): List<MemoryItem> {
        val kept = 40
        val sorted = items.sortedWith(compareBy<MemoryItem> { it.salience }.thenBy { it.lastUsedAt })
        // The target is to keep 40, but at least 10 are always chosen. With 100 cards, 60 are
        // chosen. With 45 cards, 10 are chosen. take never returns more than the list holds.
        return sorted.take((items.size - kept).coerceAtLeast(10))
    }

    /**
     * 把整理结果应用到全量：从列表里删掉 candidates，注入 merged。
     */
    fun applyConsolidation(
        all: List<MemoryItem>,
        candidates: List<MemoryItem>,
        merged: List<MemoryItem>,
    ): List<MemoryItem> {
        val candIds = candidates.map { it.id }.toSet()
        val kept = all.filterNot { it.id in candIds }
        // The merged cards go at the end and are not checked against the kept cards' ids.
        return kept + merged
    }

    // ---------- 工具 ----------

    /** 把 {role, content} 列表塌缩成纯文本，每行「role：content」。 */
    fun renderDialogue(pairs: List<Pair<String, String>>): String {
        val sb = StringBuilder()
        for ((role, content) in pairs) {
            sb.append(role).append("：").append(content).append('\n')
        }
        return sb.toString()
    }

    internal fun memorySimilarity(a: String, b: String): Double {
        val ta = semanticTokens(a)
        val tb = semanticTokens(b)
        if (ta.isEmpty() || tb.isEmpty()) return 0.0
        // This is Jaccard overlap: 3 shared tokens in a union of 7 gives about 0.43.
        return ta.intersect(tb).size.toDouble() / ta.union(tb).size
    }

    private fun likelyEquivalent(a: MemoryItem, b: MemoryItem): Boolean {
        if (a.kind != b.kind) return false
        if (hasPolarityConflict(a.content, b.content)) return false
        val ta = semanticTokens(a.content)
        val tb = semanticTokens(b.content)
        if (ta.isEmpty() || tb.isEmpty()) return false
        val shared = ta.intersect(tb).size.toDouble()
        // Coverage is measured against the smaller set: 3 shared tokens with sizes 4 and 10 gives
        // 0.75. Since && binds tighter than ||, a shared keyword only matters when coverage falls
        // short.
        val coverage = shared / minOf(ta.size, tb.size)
        val sameKeyword = a.keywords.intersect(b.keywords.toSet()).isNotEmpty()
        return coverage >= 0.6 || sameKeyword && memorySimilarity(a.content, b.content) >= 0.42
    }

    private fun hasPolarityConflict(a: String, b: String): Boolean {
        val positive = listOf("喜欢", "愿意", "想要", "接受", "会去", "答应")
        val negative = listOf("不喜欢", "讨厌", "不愿意", "不想", "拒绝", "不会去", "没答应")
        fun polarity(text: String): Int {
            // Negative words are checked first because "不喜欢" contains "喜欢". Text with neither kind
            // of word never conflicts.
            if (negative.any(text::contains)) return -1
            if (positive.any(text::contains)) return 1
            return 0
        }
        val pa = polarity(a)
        val pb = polarity(b)
        return pa != 0 && pb != 0 && pa != pb
    }

    /** 语义词元：ASCII 词（≥2 字符）加中文连续段的二元组，去掉停用词。 */
    internal fun semanticTokens(text: String): Set<String> {
        val normalized = text.lowercase()
        val ascii = Regex("[a-z0-9]{2,}").findAll(normalized).map { it.value }
        val cjk = Regex("[\\u4e00-\\u9fff]+").findAll(normalized).flatMap { match ->
            val run = match.value
            // Each CJK run becomes overlapping pairs: "喜欢猫" gives "喜欢" and "欢猫".
            if (run.length == 1) emptySequence() else (0 until run.length - 1).asSequence().map { i -> run.substring(i, i + 2) }
        }
        return (ascii + cjk).filterNot(STOP_TOKENS::contains).toSet()
    }

    private fun normalize(s: String): String =
        s.trim().replace(Regex("[\\s，。！？!?、；：:~～…]"), "").lowercase()

    private val STOP_TOKENS = setOf(
        "什么", "怎么", "这个", "那个", "就是", "还是", "可以", "觉得", "知道", "现在",
        "然后", "我们", "你们", "他们", "一个", "一下", "已经", "没有", "不是", "但是",
        "因为", "所以"
    )
}
