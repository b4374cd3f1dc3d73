/*
 * Checks that MainViewModel persists its state to workspace.json and rebuilds it in a new view
 * model. Config, intake, compiled profile, chat and archived versions come back equal. The API key
 * also comes back, though it never appears in the JSON. A malformed file yields defaults with a
 * warning. A failed save sets a warning that the next good save clears.
 */
package com.sytedex.ex

import com.sytedex.ex.data.AppConfig
import com.sytedex.ex.vm.MainViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkspaceTest {
    private val file get() = File(app.filesDir, "workspace.json")

    @Test
    fun everythingComesBackAfterRestartAndTheKeyStaysOutOfTheJson() {
        FakeChatServer().use { server ->
            val vm = MainViewModel(app)
            vm.updateConfig { it.copy(displayName = "小墨", themeColor = "#FF5722", baseUrl = server.url, apiKey = "sk-secret", mode = "raw", weatherEnabled = false, readTimeoutSec = 30) }
            vm.updateIntake { it.copy(nickname = "阿青", sampleMessages = "早点睡", oocBoundaries = "不会说脏话") }
            // Compiles against FakeChatServer's default profile-compiler answer. The send that
            // follows adds one user and one assistant message.
            vm.saveAndCompile(app)
            idleUntil { vm.state.value.profile != null }
            vm.updateDraft("在吗")
            vm.sendMessage(app)
            idleUntil { vm.state.value.messages.size == 2 }
            // Compiling a second time archives the first profile, so versions holds one entry.
            vm.saveAndCompile(app)
            idleUntil { vm.state.value.versions.size == 1 && !vm.state.value.compiling }
            // The file is written after the state changes, so the test waits for the file itself
            // to show the second profile version before reading it.
            idleUntil { file.exists() && file.readText().contains("\"version\":2") }
            assertFalse(file.readText().contains("sk-secret"))

            val before = vm.state.value
            // A fresh view model loads from the same files, acting as an app restart.
            val after = MainViewModel(app).state.value
            assertEquals(before.config, after.config)
            assertEquals("sk-secret", after.config.apiKey)
            assertEquals(before.intake, after.intake)
            assertEquals(before.profile, after.profile)
            assertEquals(before.messages, after.messages)
            assertEquals(before.versions, after.versions)
            assertFalse(after.showSetup)
        }
    }

    @Test
    fun unreadableFileGivesDefaultsAndAWarning() {
        file.writeText("{ not json")
        val state = MainViewModel(app).state.value
        assertEquals(AppConfig(), state.config)
        assertNull(state.profile)
        // The warning is passed as the assertion message, so a failure prints it.
        assertTrue(state.storageWarning, state.storageWarning.startsWith("本地工作区读取失败"))
    }

    @Test
    fun failedSaveWarnsAndALaterSaveClearsIt() {
        val vm = MainViewModel(app)
        // A non-empty directory at the temporary path makes the next save fail until it is
        // removed.
        val blocker = File(app.filesDir, "workspace.json.tmp").apply { mkdirs(); File(this, "x").writeText("x") }
        vm.updateConfig { it.copy(displayName = "小墨") }
        idleUntil { vm.state.value.storageWarning.startsWith("本地保存失败") }
        blocker.deleteRecursively()
        vm.updateConfig { it.copy(displayName = "小墨2") }
        idleUntil { vm.state.value.storageWarning.isEmpty() }
        assertTrue(file.readText().contains("小墨2"))
    }
}
