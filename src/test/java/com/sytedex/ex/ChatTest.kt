/*
 * Runs MainViewModel's chat path end to end against a FakeChatServer under Robolectric. Each test
 * writes a workspace with a ready profile and the server's URL, then builds a fresh view model
 * from it. The tests drive it through say, which sends the draft and waits until a reply lands or
 * a failure is set. They then check the requests the server recorded, filtered by a phrase of
 * their system prompt, and the resulting state.
 */
package com.sytedex.ex

import android.Manifest
import android.location.Location
import android.location.LocationManager
import com.sytedex.ex.data.AppConfig
import com.sytedex.ex.data.ChatMessage
import com.sytedex.ex.data.MemoryItem
import com.sytedex.ex.data.WorkspaceSnapshot
import com.sytedex.ex.net.GeoWeatherContext
import com.sytedex.ex.vm.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val shanghai = MemoryItem(content = "用户下周要去上海出差", keywords = listOf("上海", "出差"))
    private val cat = MemoryItem(content = "用户养了一只猫", keywords = listOf("猫"))

    /**
     * Each turn is a user message and an assistant message sharing turnId t1, t2 and so on, with
     * increasing times, so turns(10) gives 20 messages.
     */
    private fun turns(count: Int) = (1..count).flatMap { i ->
        listOf(ChatMessage(role = "user", content = "第${i}轮", turnId = "t$i", timeMillis = i * 10L), ChatMessage(role = "assistant", content = "回$i", turnId = "t$i", timeMillis = i * 10L + 1))
    }

    private fun chat(server: FakeChatServer, config: AppConfig = AppConfig(), memories: List<MemoryItem> = emptyList(), history: List<ChatMessage> = emptyList()): MainViewModel {
        saveWorkspace(WorkspaceSnapshot(config = config.copy(baseUrl = server.url), profile = sampleProfile(memories), messages = history, showSetup = false))
        return MainViewModel(app)
    }

    private fun MainViewModel.say(text: String) {
        // The reply count is taken before sending, so the wait ends only on a new assistant
        // message or a failure, not on replies already in the history.
        val replies = state.value.messages.count { it.role == "assistant" }
        updateDraft(text)
        sendMessage(app)
        idleUntil { !state.value.busy && (state.value.chatFailure != null || state.value.messages.count { it.role == "assistant" } > replies) }
    }

    @Test
    fun replyCarriesPersonaRetrievedMemoryAndOnlyRecentTurns() {
        FakeChatServer().use { server ->
            val vm = chat(server, memories = listOf(shanghai, cat), history = turns(10))
            vm.say("上海出差的事你还记得吗")
            val request = server.sent("role-playing").single()
            assertTrue(request.system.contains(sampleProfile().personaText))
            assertTrue(request.system.contains("- (fact) 用户下周要去上海出差"))
            assertFalse(request.system.contains("养了一只猫"))
            // With ten earlier turns, the history starts at turn 4: seven turns of two messages
            // plus the new user message make the 15 asserted below.
            assertEquals("user" to "第4轮", request.history.first())
            assertEquals("user" to "上海出差的事你还记得吗", request.history.last())
            assertEquals(15, request.history.size)
            assertEquals("好呀\n我在呢", vm.state.value.messages.last().content)
            // Only the retrieved Shanghai memory counts as used. The cat memory was not matched
            // and stays at 0.
            assertEquals(listOf(1, 0), vm.state.value.profile!!.longTermMemory.map { it.useCount })
        }
    }

    @Test
    fun locationAndWeatherFollowPermissionAndSettings() {
        FakeChatServer().use { server ->
            GeoWeatherContext.weatherBaseUrl = server.url
            val locations = shadowOf(app.getSystemService(LocationManager::class.java))
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.2304; longitude = 121.4737; time = 1 })
            val vm = chat(server)
            fun lastPrompt() = server.sent("role-playing").last().system

            // A location is seeded but no permission has been granted yet, so the prompt must
            // carry the time and no place.
            vm.say("没有定位权限")
            assertFalse(lastPrompt().contains("Current location"))
            assertTrue(lastPrompt().contains("Current time: "))

            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            vm.say("都打开")
            // The place appears as coordinates, which is the fallback placeName uses when Geocoder
            // yields no name.
            assertTrue(lastPrompt().contains("Current location: 31.2304, 121.4737"))
            assertTrue(lastPrompt().contains("Weather: 雨 12°C"))
            assertEquals("31.2304, 121.4737 · 雨 12°C", vm.state.value.contextHint)
            // Confirms that the forecast URL carries the coordinates to four decimals.
            assertTrue(server.requests.any { it.path.startsWith("/v1/forecast?latitude=31.2304&longitude=121.4737") })

            vm.updateConfig { it.copy(weatherEnabled = false) }
            vm.say("关掉天气")
            assertFalse(lastPrompt().contains("Weather:"))
            assertEquals("31.2304, 121.4737", vm.state.value.contextHint)

            // The weather is switched back on but the location is off, and the weather still
            // disappears because it needs a place.
            vm.updateConfig { it.copy(preciseLocation = false, weatherEnabled = true) }
            vm.say("关掉定位")
            assertFalse(lastPrompt().contains("Current location"))
            assertFalse(lastPrompt().contains("Weather:"))
            assertEquals("", vm.state.value.contextHint)
        }
    }

    @Test
    fun memoryPassRunsEveryNRepliesAndFoldsAndConsolidates() {
        FakeChatServer().use { server ->
            val many = (1..85).map { MemoryItem(content = "记忆$it", salience = 1 + it % 5) }
            // With memoryEveryTurns = 2, the first message does not start a memory pass and the
            // second does.
            val vm = chat(server, AppConfig(memoryEveryTurns = 2), many, turns(16))
            vm.say("第一句")
            assertTrue(server.sent("memory extractor").isEmpty())
            vm.say("下周我要去上海出差")
            // The memory pass finishes after the reply, so the test waits for it and for
            // consolidation separately.
            idleUntil { !vm.state.value.memoryBusy && server.sent("memory consolidator").isNotEmpty() }
            idleUntil { vm.state.value.profile!!.longTermMemory.any { it.content == "合并后的记忆" } }
            val profile = vm.state.value.profile!!
            assertEquals(1, server.sent("memory extractor").size)
            assertTrue(server.sent("memory extractor").single().history.single().second.contains("[用户] 下周我要去上海出差"))
            assertEquals(0, profile.turnsSinceMemory)
            assertEquals("用户和TA聊了出差的安排。", profile.rollingSummary)
            assertTrue(profile.longTermMemory.any { it.content == "用户下周要去上海出差" })
            // Reads as 85 starting items plus the extracted one, less 46 replaced by the single
            // merged item, which gives 41.
            assertEquals(86 - 46 + 1, profile.longTermMemory.size)
        }
    }

    @Test
    fun failedRepliesReadClearlyAndRetrySendsTheSameMessage() {
        // Each request takes the next answer: 401, then a blank body, then 500, then a real reply,
        // so each retry meets a different outcome.
        val answers = ArrayDeque(listOf(401 to "no", 200 to " ", 500 to "boom", 200 to "回来啦"))
        FakeChatServer({ answers.removeFirst() }).use { server ->
            val vm = chat(server)
            vm.say("在吗")
            assertEquals("API key 无效或没有权限", vm.state.value.status)
            val failed = vm.state.value.chatFailure!!
            vm.retryLastMessage(app)
            idleUntil { !vm.state.value.busy }
            // A blank answer surfaces as the client's 空内容 error and reads as this message.
            assertEquals("模型没有返回有效内容", vm.state.value.status)
            vm.retryLastMessage(app)
            idleUntil { !vm.state.value.busy }
            assertEquals("HTTP 500: boom", vm.state.value.status)
            vm.retryLastMessage(app)
            idleUntil { !vm.state.value.busy }
            assertNull(vm.state.value.chatFailure)
            assertEquals(listOf("user" to "在吗", "assistant" to "回来啦"), vm.state.value.messages.map { it.role to it.content })
            assertEquals(failed.userMessageId, vm.state.value.messages.first().id)
            // Every request, retries included, carried only the one user message, so a retry
            // resends it without adding a copy to the history.
            server.requests.forEach { assertEquals(listOf("user" to "在吗"), it.history) }
        }
    }

    @Test
    fun stopEndsAReplyAtOnceWithoutRetry() {
        // The answer is delayed three seconds, so stopReply lands while the request is still open.
        FakeChatServer({ Thread.sleep(3000); 200 to "太迟了" }).use { server ->
            val vm = chat(server)
            vm.updateDraft("在吗")
            vm.sendMessage(app)
            idleUntil { server.requests.isNotEmpty() }
            vm.stopReply()
            idleUntil { !vm.state.value.busy }
            assertEquals(listOf("在吗"), vm.state.value.messages.map { it.content })
            assertNull(vm.state.value.chatFailure)
        }
    }

    @Test
    fun correctionIsClassifiedThenMergedKeptOrFallenBack() {
        // mode switches the fake server's behaviour between corrections: normal, a too-short
        // merge, a classifier that picks memories, and a server error.
        var mode = "merge"
        FakeChatServer({ request ->
            when {
                mode == "offline" -> 500 to "down"
                mode == "memories" && request.system.contains("classifier") -> 200 to """{"scope":"memories","right":"第一次约会在杭州"}"""
                mode == "weak" && request.history.last().second.startsWith("Based on the new corrections") -> 200 to "太短"
                else -> FakeChatServer.defaultAnswer(request)
            }
        }).use { server ->
            val vm = chat(server)
            fun correct(text: String) { vm.applyCorrection(text); idleUntil { !vm.state.value.busy } }

            correct("你说话应该更冷淡")
            assertEquals("纠错已合并进 persona", vm.state.value.status)
            assertTrue(vm.state.value.profile!!.personaText.endsWith("说话更冷淡"))
            assertEquals("persona 纠错", vm.state.value.versions.last().note)

            mode = "weak"
            val merged = vm.state.value.profile!!.personaText
            correct("别叫我宝贝")
            assertEquals("纠错已记录（重编失败）", vm.state.value.status)
            assertEquals(merged, vm.state.value.profile!!.personaText)

            mode = "memories"
            correct("第一次约会是在杭州")
            assertEquals("已记录 memories 纠错", vm.state.value.status)
            assertEquals("第一次约会在杭州", vm.state.value.profile!!.memoriesCorrections.single().right)

            mode = "offline"
            correct("不要用表情")
            assertEquals("纠错已记录（离线兜底）", vm.state.value.status)
            // The first two entries match although the typed texts differ, so they carry the
            // server's answer. The offline fallback keeps the typed text as it is.
            assertEquals(listOf("说话更冷淡", "说话更冷淡", "不要用表情"), vm.state.value.profile!!.personaCorrections.map { it.right })
        }
    }
}
