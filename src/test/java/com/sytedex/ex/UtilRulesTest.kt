/*
 * Unit checks of two pure rules. The first is how splitAssistantReply cuts a reply into chat
 * bubbles. The second is how MainViewModel.nextProfileVersions numbers an archived profile and its
 * successor.
 */
package com.sytedex.ex

import com.sytedex.ex.data.ExProfile
import com.sytedex.ex.data.ProfileVersion
import com.sytedex.ex.ui.splitAssistantReply
import com.sytedex.ex.vm.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Test

class UtilRulesTest {
    @Test
    fun longRepliesSplitAtSentenceEndsIntoAtMostEightBubbles() {
        // Surrounding spaces are trimmed, and a \r\n\r\n break yields two bubbles with no empty
        // one between.
        assertEquals(listOf("好呀", "我在呢"), splitAssistantReply(" 好呀\r\n\r\n我在呢 "))
        val sentence = "今天下雨了，你记得带伞。"
        // Seven 12-character sentences plus a tail come back as two chunks of three sentences and
        // a last chunk of one sentence with the tail.
        assertEquals(listOf(sentence.repeat(3), sentence.repeat(3), sentence + "别又淋湿了！"), splitAssistantReply(sentence.repeat(7) + "别又淋湿了！"))
        assertEquals(8, splitAssistantReply((1..12).joinToString("\n") { "第${it}条" }).size)
        assertEquals(emptyList<String>(), splitAssistantReply("  \n "))
    }

    @Test
    fun archivedVersionNumbersNeverCollide() {
        assertEquals(0 to 1, MainViewModel.nextProfileVersions(null, emptyList()))
        val history = listOf(2, 3, 5).map { ProfileVersion(it, "", "", ExProfile(version = it)) }
        // History holds versions 2, 3 and 5. A current version 3 is already archived, so it gives
        // 6 to 7, past the highest. A current version 4 is free, so it gives 4 to 5.
        assertEquals(6 to 7, MainViewModel.nextProfileVersions(ExProfile(version = 3), history))
        assertEquals(4 to 5, MainViewModel.nextProfileVersions(ExProfile(version = 4), history))
    }
}
