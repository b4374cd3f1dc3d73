package com.sytedex.ex

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (`mvn -q test -Dtest=AppStart`): MainActivity under Robolectric, the
 * host here, printing the texts the screen shows once the splash has gone. With -Dex.baseUrl,
 * -Dex.apiKey and -Dex.nickname it types them into the setup screen, taps 编译灵魂档案 and prints
 * the screen that follows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val rule = createEmptyComposeRule()

    private fun printScreen(title: String) {
        println("== $title")
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it.text) }
    }

    @Test
    fun start() {
        val (_, vm) = rule.launchApp()
        printScreen("MainActivity")
        val baseUrl = System.getProperty("ex.baseUrl") ?: return
        rule.onNodeWithText("Base URL").performTextReplacement(baseUrl)
        rule.onNodeWithText("API Key").performTextReplacement(System.getProperty("ex.apiKey", ""))
        rule.onNodeWithText("对方称呼").performScrollTo().performTextReplacement(System.getProperty("ex.nickname", ""))
        rule.onNodeWithText("编译灵魂档案").performScrollTo().performClick()
        idleUntil { !vm.state.value.compiling }
        rule.waitForIdle()
        printScreen(vm.state.value.status)
    }
}
