/*
 * Tests profile compilation through MainViewModel against a FakeChatServer. The first test types
 * the setup fields through the Compose UI and taps compile. The others write a workspace with a
 * config and intake directly, call saveAndCompile and wait until compiling ends. Together they
 * cover the score and note from ProfileCompiler, the single repair request for a misshapen draft,
 * the checks that stop before any request, and version archiving and rollback.
 */
package com.sytedex.ex

import android.content.pm.ShortcutManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.sytedex.ex.data.AppConfig
import com.sytedex.ex.data.IntakeInput
import com.sytedex.ex.data.WorkspaceSnapshot
import com.sytedex.ex.vm.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompileTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun tappingCompileGivesAScoredProfileAShortcutAndTheChat() {
        FakeChatServer().use { server ->
            val (_, vm) = rule.launchApp()
            rule.onNodeWithText("Base URL").performTextReplacement(server.url)
            rule.onNodeWithText("API Key").performTextReplacement("sk-test")
            rule.onNodeWithText("对方称呼").performScrollTo().performTextReplacement("阿青")
            // Three sample lines, each long enough to count; the note below shows that the default
            // draft quotes one of them.
            rule.onNodeWithText("聊天样本（粘贴对方真实说的话）").performScrollTo().performTextReplacement("早点睡\n晚安啦\n别闹了")
            rule.onNodeWithText("编译灵魂档案").performScrollTo().performClick()
            idleUntil { vm.state.value.profile != null && !vm.state.value.compiling }

            val profile = vm.state.value.profile!!
            assertEquals(1, profile.version)
            // One of three samples quoted is below half, so ProfileCompiler takes 10 off 100.
            assertEquals(90, profile.qualityScore)
            assertEquals(listOf("Persona 只引用了 1/3 条聊天样本原话"), profile.qualityNotes)
            assertEquals("档案已生成 · 质量 90 分", vm.state.value.status)
            assertEquals("Bearer sk-test", server.requests.single().auth)
            assertTrue(server.requests.single().history.single().second.contains("Nickname: 阿青"))
            // A successful compile also pins one shortcut.
            assertEquals(1, app.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts.size)
            rule.onNodeWithText("档案已生成 · 质量 90 分").assertExists()
            rule.onNodeWithText("发送").assertExists()
        }
    }

    private fun compiler(server: FakeChatServer, intake: IntakeInput = IntakeInput(nickname = "阿青")): MainViewModel {
        saveWorkspace(WorkspaceSnapshot(config = AppConfig(baseUrl = server.url), intake = intake))
        return MainViewModel(app)
    }

    @Test
    fun aMisshapenDraftGetsExactlyOneRepair() {
        // The first draft has the memories mark but no persona mark, so parse rejects it and one
        // repair is requested. The second answer is a valid draft.
        val answers = ArrayDeque(listOf("${com.sytedex.ex.prompt.Prompts.MEMORIES_MARK}\n太短了", FakeChatServer.draft()))
        FakeChatServer({ 200 to answers.removeFirst() }).use { server ->
            val vm = compiler(server)
            vm.saveAndCompile(app)
            idleUntil { !vm.state.value.compiling }
            assertEquals(2, server.requests.size)
            assertTrue(server.requests[1].history.single().second.startsWith("Repair the draft profile below"))
            assertTrue(server.requests[1].history.single().second.contains("太短了"))
            assertEquals(1, vm.state.value.profile?.version)
        }
    }

    @Test
    fun aFailedRepairLeavesNoProfileAndSaysSo() {
        // Every answer lacks both marks, so the repair fails too and no third request is made.
        FakeChatServer({ 200 to "没有任何分隔符的草稿" }).use { server ->
            val vm = compiler(server)
            vm.saveAndCompile(app)
            idleUntil { !vm.state.value.compiling }
            assertEquals(2, server.requests.size)
            assertNull(vm.state.value.profile)
            assertEquals("生成失败：档案结构或证据不足，自动修复后仍未通过质量校验，可重试", vm.state.value.status)
        }
    }

    @Test
    fun missingKeyOrNicknameStopsBeforeAnyRequest() {
        FakeChatServer().use { server ->
            val vm = compiler(server, IntakeInput())
            // These checks finish before anything is launched, so the status is read without
            // waiting.
            vm.saveAndCompile(app)
            assertEquals("先填对象昵称", vm.state.value.status)
            // Now the nickname is filled and the key is cleared, so the key check is the one
            // reached.
            vm.updateConfig { it.copy(apiKey = "") }
            vm.updateIntake { it.copy(nickname = "阿青") }
            vm.saveAndCompile(app)
            assertEquals("先填 API key", vm.state.value.status)
            assertTrue(server.requests.isEmpty())
        }
    }

    @Test
    fun recompileArchivesTheOldProfileAndRollbackRestoresIt() {
        var tag = "一"
        FakeChatServer({ 200 to FakeChatServer.draft(tag) }).use { server ->
            val vm = compiler(server)
            vm.saveAndCompile(app)
            idleUntil { vm.state.value.profile != null && !vm.state.value.compiling }
            tag = "二"
            vm.saveAndCompile(app)
            idleUntil { vm.state.value.versions.isNotEmpty() && !vm.state.value.compiling }
            // Recompiling archives the old profile as version 1 with the note 彻底重编.
            assertEquals(listOf(1 to "彻底重编"), vm.state.value.versions.map { it.version to it.note })
            assertEquals(2, vm.state.value.profile?.version)
            assertTrue(vm.state.value.profile!!.memoriesText.startsWith("## 关系概览二"))

            // Rollback copies the archived text into a new version 3 rather than reusing number 1,
            // and it archives version 2, so both stay in the history.
            vm.rollbackTo(1)
            assertTrue(vm.state.value.profile!!.memoriesText.startsWith("## 关系概览一"))
            assertEquals(3, vm.state.value.profile?.version)
            assertEquals("已回滚到 v1", vm.state.value.status)
            assertEquals(listOf(1, 2), vm.state.value.versions.map { it.version })
        }
    }
}
