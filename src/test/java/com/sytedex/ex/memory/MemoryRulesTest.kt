/*
 * Unit checks of the memory rules. They cover which recent turns ConversationContext sends to the
 * model, how MemoryEngine merges newly extracted memories, and which memories MemoryEngine
 * retrieves for a message. They also cover how JsonExtract reads loosely formed model output.
 */
package com.sytedex.ex.memory

import com.sytedex.ex.data.ChatMessage
import com.sytedex.ex.data.MemoryItem
import com.sytedex.ex.net.ApiMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MemoryRulesTest {
    private fun turn(id: String, user: String, reply: String) =
        listOf(ChatMessage(role = "user", content = user, turnId = id), ChatMessage(role = "assistant", content = reply, turnId = id))

    @Test
    fun recentTurnsStopAtTheFirstOverflowButKeepTheNewest() {
        val messages = turn("a", "a".repeat(50), "x") + turn("b", "b".repeat(60), "y") + turn("c", "c".repeat(40), "z")
        // Content lengths per turn are 51, 61 and 41. Counting from the newest, c and b give 102,
        // which fits within 110, and adding a would pass it. Selection stops there, and the kept
        // turns come back oldest first.
        assertEquals(listOf("b", "y", "c", "z").map { it.first() }, ConversationContext.recentApiMessages(messages, maxChars = 110).map { it.content.first() })
        // The newest turn is sent even when it alone exceeds the limit.
        assertEquals(listOf(ApiMessage("user", "c".repeat(40)), ApiMessage("assistant", "z")), ConversationContext.recentApiMessages(messages, maxChars = 10))
        assertEquals(2, ConversationContext.recentApiMessages(messages, maxTurns = 1).size)
        val legacy = listOf(ChatMessage(role = "user", content = "旧"), ChatMessage(role = "assistant", content = "答"))
        // Messages without a turnId count as one turn.
        assertEquals(1, ConversationContext.turnCount(legacy))
    }

    @Test
    fun extractedMemoriesMergeUnlessTheyContradict() {
        val likes = MemoryItem(kind = "preference", content = "用户喜欢吃火锅", keywords = listOf("火锅"), salience = 2)
        val merged = MemoryEngine.addExtracted(listOf(likes), listOf(likes.copy(id = "n", content = "用户很喜欢吃火锅", keywords = listOf("吃辣"), salience = 4)))
        // A reworded duplicate merges into one item. It takes the higher salience and the union of
        // both keyword lists, in order.
        assertEquals(listOf(4 to listOf("火锅", "吃辣")), merged.map { it.salience to it.keywords })
        val conflict = MemoryEngine.addExtracted(listOf(likes), listOf(likes.copy(id = "n", content = "用户不喜欢吃火锅")))
        // A negated statement is kept as a separate item.
        assertEquals(2, conflict.size)
    }

    @Test
    fun retrievalSkipsUnrelatedAndExpiredEmotions() {
        // Four days back, so the emotion memory is left out even though its keyword matches.
        val old = System.currentTimeMillis() - 4L * 24 * 3600 * 1000
        val sad = MemoryItem(kind = "emotion", content = "用户因为加班很难过", keywords = listOf("加班"), createdAt = old)
        val work = MemoryItem(content = "用户经常加班到深夜", keywords = listOf("加班"))
        val pet = MemoryItem(content = "用户养了一只猫", keywords = listOf("猫咪"))
        assertEquals(listOf(work), MemoryEngine.retrieve(listOf(sad, work, pet), "今天又加班了"))
        // A query of punctuation alone retrieves nothing.
        assertEquals(emptyList<MemoryItem>(), MemoryEngine.retrieve(listOf(work, pet), "？？"))
    }

    @Test
    fun modelJsonIsReadDefensively() {
        // Prose before the array is skipped and content is trimmed. Salience 9 is held to 5 and
        // the blank keyword is dropped. The empty-content item and the bare number 3 are
        // discarded.
        val items = JsonExtract.parseMemoryItems("好的：[{\"content\":\" 用户要搬家 \",\"salience\":9,\"keywords\":[\"搬家\",\" \"]},{\"content\":\"\"},3]", "chat")
        assertEquals(listOf(Triple("用户要搬家", 5, listOf("搬家"))), items.map { Triple(it.content, it.salience, it.keywords) })
        // A blank right value yields null, and an unknown scope falls back to persona.
        assertNull(JsonExtract.parseCorrection("""{"scope":"memories","right":" "}"""))
        assertEquals("persona", JsonExtract.parseCorrection("""{"scope":"其他","right":"慢点回"}""")?.scope)
    }
}
