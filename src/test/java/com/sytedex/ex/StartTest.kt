package com.sytedex.ex

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun splashGivesWayToSetup() {
        rule.onNodeWithText("把回忆，唤回身边").assertExists()
        rule.mainClock.advanceTimeBy(MainActivity.SPLASH_MILLIS + 1000)
        rule.onNodeWithText("把回忆，唤回身边").assertDoesNotExist()
        rule.onNodeWithText("基础配置").assertExists()
        rule.onNodeWithText("编译灵魂档案").assertExists()
    }
}
