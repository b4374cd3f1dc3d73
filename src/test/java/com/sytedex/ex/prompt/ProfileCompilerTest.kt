/*
 * Checks ProfileCompiler.parse, which reads a model draft split by MEMORIES_MARK and then
 * PERSONA_MARK. It returns null when the draft's shape breaks a rule. Otherwise it scores the
 * profile against the intake and adds a note for each shortfall.
 */
package com.sytedex.ex.prompt

import com.sytedex.ex.FakeChatServer
import com.sytedex.ex.data.IntakeInput
import com.sytedex.ex.prompt.Prompts.MEMORIES_MARK
import com.sytedex.ex.prompt.Prompts.PERSONA_MARK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class ProfileCompilerTest {
    private val intake = IntakeInput(nickname = "阿青", sampleMessages = "早点睡")
    private val memories = "她说话直接，生气时会先沉默一阵再回消息，喜欢周末去海边散步。".repeat(3)
    private val persona = FakeChatServer.persona() + "「早点睡」"

    /**
     * Builds a well-formed draft. Each test swaps in one section to probe a single rule.
     */
    private fun draft(m: String = memories, p: String = persona) = "$MEMORIES_MARK\n$m\n$PERSONA_MARK\n$p"

    @Test
    fun shapeRulesUseTheRepairPromptsNumbers() {
        assertNotNull(ProfileCompiler.parse(draft(), intake))
        // Markers in the wrong order, a repeated marker or a missing memories marker each give
        // null.
        assertNull(ProfileCompiler.parse("$PERSONA_MARK\n$persona\n$MEMORIES_MARK\n$memories", intake))
        assertNull(ProfileCompiler.parse(draft() + "\n$PERSONA_MARK", intake))
        assertNull(ProfileCompiler.parse(draft() + "\n$MEMORIES_MARK", intake))
        assertNull(ProfileCompiler.parse(persona, intake))
        // Only CJK ideographs are kept here, so the memories minimum is measured on them: 80 pass
        // and 79 fail.
        val chinese = memories.filter { it in '\u4e00'..'\u9fff' }
        assertNotNull(ProfileCompiler.parse(draft(m = chinese.take(80)), intake))
        assertNull(ProfileCompiler.parse(draft(m = chinese.take(79)), intake))
        // Six Layer headings and Correction with 179 filler characters fall one short, and one
        // more 好 passes.
        val shortPersona = (0..5).joinToString("") { "Layer $it" } + "Correction" + "好".repeat(179)
        assertNull(ProfileCompiler.parse(draft(p = shortPersona), intake))
        assertNotNull(ProfileCompiler.parse(draft(p = shortPersona + "好"), intake))
        // All six layers must appear by number. The correction heading may be 纠错 but not 修订.
        assertNull(ProfileCompiler.parse(draft(p = persona.replace("Layer 3", "Layer three")), intake))
        assertNull(ProfileCompiler.parse(draft(p = persona.replace("Correction", "修订")), intake))
        assertNotNull(ProfileCompiler.parse(draft(p = persona.replace("Correction", "纠错")), intake))
    }

    @Test
    fun scoreAndNotesFollowTheIntake() {
        // Four sample lines give a denominator of 3, and only 早点睡 is quoted. One of three OOC
        // boundaries appears, and one shortage marker is found.
        val result = ProfileCompiler.parse(draft(p = "$persona\n不会说脏话\n（原材料不足，建议追加聊天记录）"), intake.copy(sampleMessages = "早点睡\n  晚安啦 \n别闹了\n嗯", oocBoundaries = "不会说脏话\n不会提前任\n不会借钱"))!!
        assertEquals(
            listOf("Persona 只引用了 1/3 条聊天样本原话", "Layer 5 缺少 2 条已提供的 OOC 边界", "1 处维度标记为原材料不足，建议追加聊天记录"),
            result.qualityNotes,
        )
        // Each note costs points: 10, 10 and 4 taken from 100 give 76.
        assertEquals(100 - 10 - 10 - 4, result.qualityScore)
        val bare = ProfileCompiler.parse(draft(), IntakeInput(nickname = "阿青"))!!
        // Without samples or boundaries the score is 85, and memories holds just the text between
        // the markers.
        assertEquals(85, bare.qualityScore)
        assertEquals(memories, bare.memories)
    }
}
