/*
 * Checks which screen the app opens on. Without a saved workspace, the splash gives way to setup.
 * A saved profile with showSetup false opens the chat. A malformed workspace file shows a
 * read-failure warning above setup.
 */
package com.sytedex.ex

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.sytedex.ex.data.AppConfig
import com.sytedex.ex.data.WorkspaceSnapshot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun splashGivesWayToSetupWithoutProfile() {
        // Launched directly rather than through launchApp, so the splash can be seen before the
        // compose clock passes SPLASH_MILLIS.
        androidx.test.core.app.ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("把回忆，唤回身边").assertExists()
        rule.mainClock.advanceTimeBy(MainActivity.SPLASH_MILLIS + 1000)
        rule.onNodeWithText("把回忆，唤回身边").assertDoesNotExist()
        rule.onNodeWithText("基础配置").assertExists()
        rule.onNodeWithText("编译灵魂档案").assertExists()
    }

    @Test
    fun savedProfileOpensTheChat() {
        saveWorkspace(WorkspaceSnapshot(config = AppConfig(displayName = "小墨"), profile = sampleProfile(), showSetup = false))
        rule.launchApp()
        rule.onNodeWithText("阿青").assertExists()
        rule.onNodeWithText("发送").assertExists()
        rule.onNodeWithText("基础配置").assertDoesNotExist()
    }

    @Test
    fun unreadableWorkspaceShowsTheWarningCard() {
        // Invalid JSON in the workspace file makes loading fail. The warning card's text is
        // matched as a substring.
        File(app.filesDir, "workspace.json").writeText("{ not json")
        rule.launchApp()
        rule.onNodeWithText("本地工作区读取失败", substring = true).assertExists()
        rule.onNodeWithText("基础配置").assertExists()
    }
}
