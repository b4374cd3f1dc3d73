/*
 * Drives the app through its Compose screens under Robolectric. Each test first seeds a workspace
 * on disk with start and launches MainActivity past the splash. It then acts on nodes found by
 * their visible text. Finally it checks the view model's state, the requests the local
 * FakeChatServer received, or the intents and permission requests the activity issued. The seeded
 * chat holds one turn of two messages. The seeded profile carries one automatic memory, one manual
 * memory and a rolling summary, and the clear and delete tests measure against these. Tests that
 * pass no server keep the config's own base URL.
 */
package com.sytedex.ex

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.sytedex.ex.data.AppConfig
import com.sytedex.ex.data.ChatMessage
import com.sytedex.ex.data.MemoryItem
import com.sytedex.ex.data.WorkspaceSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Keeps the default source, so the full reset below drops it.
     */
    private val auto = MemoryItem(content = "用户喜欢喝拿铁")
    /**
     * Tagged with source manual, which the full reset keeps and which the settings screen lists
     * first.
     */
    private val manual = MemoryItem(content = "用户对花生过敏", source = "manual")

    /**
     * Returns launchApp's scenario and view model pair. When a server is given, its URL replaces
     * the config's base URL so the app's chat calls reach it. withProfile = false stores a null
     * profile.
     */
    private fun start(server: FakeChatServer? = null, config: AppConfig = AppConfig(), withProfile: Boolean = true) = run {
        val messages = listOf(ChatMessage(role = "user", content = "早", turnId = "t"), ChatMessage(role = "assistant", content = "早呀", turnId = "t"))
        val profile = sampleProfile(listOf(auto, manual)).copy(rollingSummary = "之前聊过拿铁")
        saveWorkspace(WorkspaceSnapshot(config = config.copy(baseUrl = server?.url ?: config.baseUrl), profile = profile.takeIf { withProfile }, messages = messages))
        rule.launchApp()
    }

    @Test
    fun sentMessageShowsItsReplyBubbles() {
        // use closes the server after the test, even when an assertion fails.
        FakeChatServer().use { server ->
            val (_, vm) = start(server)
            rule.onNode(hasSetTextAction()).performTextReplacement("在吗")
            rule.onNodeWithText("发送").performClick()
            // The seeded turn, the new user message and one assistant message make 4. The default
            // reply 好呀\n我在呢 is one stored message that the screen shows as two bubbles, which the
            // next assertions find.
            idleUntil { vm.state.value.messages.size == 4 }
            rule.onNodeWithText("在吗").assertExists()
            rule.onNodeWithText("好呀").assertExists()
            rule.onNodeWithText("我在呢").assertExists()
        }
    }

    @Test
    fun pinAndCorrectionDialogsReachTheViewModel() {
        FakeChatServer().use { server ->
            val (_, vm) = start(server)
            rule.onNodeWithText("📌记一条").performClick()
            // A whitespace-only entry still closes the dialog but adds nothing, so the count stays
            // at the seeded 2.
            rule.onNodeWithText("告诉 TA 你想让 TA 记住的事").performTextReplacement("   ")
            rule.onNodeWithText("记住").performClick()
            rule.onNodeWithText("记一条新记忆").assertDoesNotExist()
            assertEquals(2, vm.state.value.profile!!.longTermMemory.size)
            rule.onNodeWithText("📌记一条").performClick()
            rule.onNodeWithText("告诉 TA 你想让 TA 记住的事").performTextReplacement("她怕打雷")
            rule.onNodeWithText("记住").performClick()
            // id and timestamps differ on every run, so both sides reset them before comparing. A
            // pinned memory gets salience 5 and source manual.
            assertEquals(MemoryItem(content = "她怕打雷", salience = 5, source = "manual").copy(id = "", createdAt = 0, lastUsedAt = 0), vm.state.value.profile!!.longTermMemory.last().copy(id = "", createdAt = 0, lastUsedAt = 0))

            rule.onNodeWithText("纠正").performClick()
            rule.onNodeWithText("哪里不对？告诉 TA 一次就够").performTextReplacement("你说话应该更冷淡")
            // The dialog's confirm button has the same label as the button that opened it, so
            // onLast picks the one in the dialog.
            rule.onAllNodesWithText("纠正").onLast().performClick()
            idleUntil { vm.state.value.status == "纠错已合并进 persona" }
            // The correction reaches the model once, as the only history message, under a labelled
            // [Correction text] block. FakeChatServer's default classifier answer gives scope
            // persona, which leads to the status awaited above.
            assertTrue(server.sent("correction classifier").single().history.single().second.contains("[Correction text]\n你说话应该更冷淡"))
        }
    }

    @Test
    fun eachClearButtonForgetsAtItsLevel() {
        val (_, vm) = start()
        // Reopens the clear menu for each level, and every level empties the chat.
        fun clear(button: String) {
            rule.onNodeWithText("清空").performClick()
            rule.onNodeWithText(button).performClick()
            assertTrue(vm.state.value.messages.isEmpty())
        }
        clear("只清空聊天记录（保留已记下的偏好/关系）")
        // Clearing only the chat keeps the rolling summary.
        assertEquals("之前聊过拿铁", vm.state.value.profile!!.rollingSummary)
        clear("忘记记忆但保留档案")
        // The middle level drops the summary but keeps both memories.
        assertEquals("", vm.state.value.profile!!.rollingSummary)
        assertEquals(listOf(auto, manual), vm.state.value.profile!!.longTermMemory)
        clear("全部忘记，重新开始")
        // The full reset keeps only the manual memory.
        assertEquals(listOf(manual), vm.state.value.profile!!.longTermMemory)
        assertEquals("已清空聊天、摘要和自动记忆", vm.state.value.status)
    }

    @Test
    fun settingsButtonSwitchesScreensBackClosesSetupAndMemoriesDelete() {
        val (scenario, vm) = start()
        // The gear opens settings, marked by 基础配置, and the speech-bubble button switches back to
        // chat.
        rule.onNodeWithText("⚙️").performClick()
        rule.onNodeWithText("基础配置").assertExists()
        rule.onNodeWithText("💬").performClick()
        rule.onNodeWithText("基础配置").assertDoesNotExist()
        rule.onNodeWithText("⚙️").performClick()
        // Lets the switch to settings finish composing, so the back press acts on the settings
        // screen.
        rule.waitForIdle()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("发送").assertExists()

        rule.onNodeWithText("⚙️").performClick()
        // The first 删除 button belongs to the manual memory, so the screen lists it before the
        // automatic one even though the profile stores auto first.
        rule.onAllNodesWithText("删除").onFirst().performScrollTo().performClick()
        rule.onNodeWithText("· (fact) 用户对花生过敏").assertDoesNotExist()
        rule.onNodeWithText("· (fact) 用户喜欢喝拿铁").assertExists()
        assertEquals(listOf(auto), vm.state.value.profile!!.longTermMemory)
    }

    @Test
    fun pickedLogoIsStoredAndTheShortcutRepublished() {
        val (scenario, vm) = start(withProfile = false)
        rule.onNodeWithText("选择 logo 图片").performClick()
        val logo = Uri.parse("content://media/picked/logo.png")
        scenario.onActivity {
            // The picker is started for a result with ACTION_OPEN_DOCUMENT, and the shadow hands
            // back the chosen URI as the picked document.
            val request = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(logo))
        }
        rule.waitForIdle()
        // The picked URI is kept as its string form in the config.
        assertEquals(logo.toString(), vm.state.value.config.logoImageUri)
        // Storing a logo also publishes a pinned shortcut, which Robolectric's ShortcutManager
        // records.
        assertEquals(1, app.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts.size)
    }

    @Test
    fun tickingPreciseLocationAsksAndShowsTheGrant() {
        val (scenario, vm) = start(config = AppConfig(preciseLocation = false), withProfile = false)
        // Precise location starts off, so the granted label is absent before the switch is
        // flipped.
        rule.onNodeWithText("定位权限：已允许").assertDoesNotExist()
        // The first toggleable node here is the precise-location switch. Flipping it sets the
        // config flag at once and requests fine and coarse location.
        rule.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        assertTrue(vm.state.value.config.preciseLocation)
        // Granted on the shadow application before the result arrives, so any permission check
        // made after the callback sees them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
            // Delivers a grant for both requested permissions, which makes the screen show the
            // granted label.
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        }
        rule.onNodeWithText("定位权限：已允许").assertExists()
    }

    @Test
    fun sponsorButtonOpensItsLink() {
        start(withProfile = false)
        // The button lies below the visible area, so it is scrolled into view before the click. It
        // starts an ACTION_VIEW intent for its link.
        rule.onNodeWithText("爱发电赞助").performScrollTo().performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://sponsor.example/a/creator", opened.dataString)
    }
}
