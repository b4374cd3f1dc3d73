/*
 * Pulls JSON out of free-form model text. It slices from the first opening bracket to the last
 * closing bracket and parses that slice, and any parse failure becomes null. The two parsers build
 * on this slicing and turn the result into MemoryItem lists or a Correction, filling in defaults
 * and clamping values.
 */
package com.sytedex.ex.memory

import com.sytedex.ex.data.Correction
import com.sytedex.ex.data.MemoryItem
import org.json.JSONArray
import org.json.JSONObject

/** 从模型输出里安全地抠出 JSON 对象/数组 */
object JsonExtract {
    fun firstObject(text: String): JSONObject? {
        val start = text.indexOf('{')
        // The slice runs to the last brace, so with two separate objects in the text the slice
        // also holds the text between them and may fail to parse.
        val end = text.lastIndexOf('}')
        if (start >= 0 && end > start) {
            return runCatching { JSONObject(text.substring(start, end + 1)) }.getOrNull()
        }
        return null
    }

    fun firstArray(text: String): JSONArray? {
        val start = text.indexOf('[')
        val end = text.lastIndexOf(']')
        if (start >= 0 && end > start) {
            return runCatching { JSONArray(text.substring(start, end + 1)) }.getOrNull()
        }
        return null
    }

    fun parseMemoryItems(text: String, source: String): List<MemoryItem> {
        val arr = firstArray(text) ?: return emptyList()
        val out = mutableListOf<MemoryItem>()
        for (i in 0 until arr.length()) {
            // Array elements that are not objects are skipped, as are objects with blank content.
            val o = arr.optJSONObject(i) ?: continue
            val content = o.optString("content").trim()
            if (content.isBlank()) continue
            val kw = o.optJSONArray("keywords")
            val keywords = buildList {
                // Keywords are trimmed, and blank ones are dropped.
                if (kw != null) for (j in 0 until kw.length()) add(kw.optString(j).trim())
            }.filter { it.isNotBlank() }
            out += MemoryItem(
                kind = o.optString("kind", "fact").ifBlank { "fact" },
                content = content,
                evidence = o.optString("evidence").trim(),
                keywords = keywords,
                salience = o.optInt("salience", 3).coerceIn(1, 5),
                source = source,
            )
        }
        return out
    }

    fun parseCorrection(text: String): Correction? {
        val o = firstObject(text) ?: return null
        val right = o.optString("right").trim()
        // A correction is only produced when "right" has non-blank text.
        if (right.isBlank()) return null
        // Any scope other than exactly "memories", including a missing one, becomes "persona".
        val scope = if (o.optString("scope", "persona") == "memories") "memories" else "persona"
        return Correction(
            scope = scope,
            scene = o.optString("scene").trim(),
            wrong = o.optString("wrong").trim(),
            right = right,
        )
    }
}
