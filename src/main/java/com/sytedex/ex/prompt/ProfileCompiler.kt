/*
 * Validates a model-written profile draft and scores it. parse demands exactly one memories mark
 * followed later by exactly one persona mark and splits the text between them. It rejects the
 * draft when either part has too few Chinese characters, or when the persona lacks any of Layer 0
 * to Layer 5 or a correction section. A draft that passes starts at 100 and loses points for
 * unquoted chat samples, missing OOC boundaries and thin-material marks, with a note explaining
 * each loss.
 */
package com.sytedex.ex.prompt

import com.sytedex.ex.data.IntakeInput
import com.sytedex.ex.prompt.Prompts.MEMORIES_MARK
import com.sytedex.ex.prompt.Prompts.PERSONA_MARK

// 清洗单行：去首尾空白
private val sampleLineTrim: (String) -> String = { it.trim() }

// 判定清洗后的行是否有效（长度够才保留）
private val sampleLineLengthCheck: (String) -> Boolean = { it.length >= 3 }

/**
 * Checks a compiled draft against the shape rules that Prompts.buildProfileRepairPrompt states, with
 * the same numbers, then scores it against the intake as the compile prompt's quality gate asks.
 */
object ProfileCompiler {
    private const val MIN_MEMORIES_CHINESE = 80
    private const val MIN_PERSONA_CHINESE = 180
    private const val THIN_MARK = "原材料不足"

    /** Null when the draft lacks the required shape, so the caller asks for one repair. */
    fun parse(raw: String, intake: IntakeInput): CompiledProfileText? {
        // Zero marks and duplicate marks both fail, because the split below needs one clear
        // boundary.
        if (occurrences(raw, MEMORIES_MARK) != 1 || occurrences(raw, PERSONA_MARK) != 1) return null
        val memoriesAt = raw.indexOf(MEMORIES_MARK)
        val personaAt = raw.indexOf(PERSONA_MARK)
        if (personaAt < memoriesAt) return null
        val memories = raw.substring(memoriesAt + MEMORIES_MARK.length, personaAt).trim()
        val persona = raw.substring(personaAt + PERSONA_MARK.length).trim()
        if (chineseCount(memories) < MIN_MEMORIES_CHINESE || chineseCount(persona) < MIN_PERSONA_CHINESE) return null
        if ((0..5).any { !persona.contains("Layer $it", ignoreCase = true) }) return null
        if (!persona.contains("Correction", ignoreCase = true) && !persona.contains("纠错")) return null

        var score = 100
        val notes = mutableListOf<String>()
        val samples = cleanLines(intake.sampleMessages)
        if (samples.isEmpty()) {
            score -= 15
            notes += "没有聊天样本，Layer 2 缺少原话证据"
        } else {
            val quoted = samples.count { persona.contains(it) }
            // Quoting fewer than half the samples costs points. With 3 samples and 1 quoted, 2 < 3
            // takes off 10 and leaves 90; with none quoted the cost is 25.
            if (quoted * 2 < samples.size) {
                score -= if (quoted == 0) 25 else 10
                notes += "Persona 只引用了 $quoted/${samples.size} 条聊天样本原话"
            }
        }
        val missingBoundaries = cleanLines(intake.oocBoundaries).count { !persona.contains(it) }
        if (missingBoundaries > 0) {
            // Each missing boundary costs 5 points, capped at 20, so four or more missing cost the
            // same.
            score -= minOf(missingBoundaries * 5, 20)
            notes += "Layer 5 缺少 $missingBoundaries 条已提供的 OOC 边界"
        }
        val thin = occurrences(memories, THIN_MARK) + occurrences(persona, THIN_MARK)
        if (thin > 0) {
            // Each mark costs 4 points, capped at 20.
            score -= minOf(thin * 4, 20)
            notes += "$thin 处维度标记为原材料不足，建议追加聊天记录"
        }
        return CompiledProfileText(memories, persona, score.coerceIn(0, 100), notes)
    }

    private fun cleanLines(text: String): List<String> =
        text.lines().map(sampleLineTrim).filter(sampleLineLengthCheck).distinct()

    /**
     * Kotlin's split keeps empty pieces, so a mark at either end still counts: "aXbX" split on X
     * gives three pieces, so the count is 2.
     */
    private fun occurrences(text: String, mark: String): Int = text.split(mark).size - 1

    /**
     * Only the basic CJK ideograph block counts, so punctuation, digits and Latin letters add
     * nothing toward the minimums.
     */
    private fun chineseCount(text: String): Int = text.count { it in '\u4e00'..'\u9fff' }
}
