package com.sytedex.ex

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.sytedex.ex.data.ExProfile
import com.sytedex.ex.data.MemoryItem
import com.sytedex.ex.data.WorkspaceSnapshot
import com.sytedex.ex.data.WorkspaceStore
import com.sytedex.ex.prompt.Prompts
import com.sytedex.ex.vm.MainViewModel
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** One request the app sent: its path, bearer key and JSON body (blank for a GET). */
class SentRequest(val path: String, val auth: String?, val body: JSONObject) {
    val system: String get() = body.getJSONArray("messages").getJSONObject(0).getString("content")
    val history: List<Pair<String, String>>
        get() = body.getJSONArray("messages").let { a -> (1 until a.length()).map { a.getJSONObject(it).getString("role") to a.getJSONObject(it).getString("content") } }
}

/**
 * A chat-completions server on this machine's loopback for the tests; [answer] gives the status
 * and the assistant text (or the raw body for a status other than 200).
 */
class FakeChatServer(var answer: (SentRequest) -> Pair<Int, String> = ::defaultAnswer) : Closeable {
    val requests = CopyOnWriteArrayList<SentRequest>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val text = exchange.requestBody.readBytes().decodeToString()
            val request = SentRequest(exchange.requestURI.toString(), exchange.requestHeaders.getFirst("Authorization"), if (text.isBlank()) JSONObject() else JSONObject(text))
            requests += request
            val (code, content) = runCatching { answer(request) }.getOrElse { 500 to (it.message ?: "") }
            val bytes = (if (code == 200 && !request.path.startsWith("/v1/forecast")) completion(content) else content).toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun sent(kind: String): List<SentRequest> = requests.filter { it.path.startsWith("/v1/chat") && it.system.contains(kind) }

    override fun close() = server.stop(0)

    companion object {
        fun completion(content: String): String = JSONObject().put(
            "choices",
            JSONArray().put(JSONObject().put("message", JSONObject().put("role", "assistant").put("content", content))),
        ).toString()

        /** Answers each kind of request the app sends, told apart by its system prompt. */
        fun defaultAnswer(request: SentRequest): Pair<Int, String> = 200 to when {
            request.path.startsWith("/v1/forecast") -> """{"current_weather":{"temperature":12.4,"weathercode":61}}"""
            request.system.contains("memory extractor") -> """[{"kind":"fact","content":"用户下周要去上海出差","keywords":["上海","出差"],"salience":4}]"""
            request.system.contains("summarizer") -> "用户和TA聊了出差的安排。"
            request.system.contains("memory consolidator") -> """[{"kind":"fact","content":"合并后的记忆","keywords":["合并"],"salience":3}]"""
            request.system.contains("correction classifier") -> """{"scope":"persona","scene":"","wrong":"","right":"说话更冷淡"}"""
            request.system.contains("profile compiler") && request.history.last().second.startsWith("Based on the new corrections") -> persona("说话更冷淡")
            request.system.contains("profile compiler") -> draft()
            else -> "好呀\n我在呢"
        }

        private const val FILLER = "她说话直接，生气时会先沉默一阵再回消息，喜欢周末去海边散步。"

        fun persona(extra: String = ""): String =
            (0..5).joinToString("\n") { "## Layer $it\n$FILLER$FILLER" } + "\n## Correction 记录\n$extra"

        /** A compiled profile that passes ProfileCompiler's shape rules. */
        fun draft(tag: String = ""): String = "${Prompts.MEMORIES_MARK}\n## 关系概览$tag\n$FILLER$FILLER$FILLER\n${Prompts.PERSONA_MARK}\n${persona()}\n「早点睡」\n"
    }
}

/** Runs the main looper, its clock moving, until [done] holds (10 s of real time at most). */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not reached" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
}

val app: Application get() = ApplicationProvider.getApplicationContext()

/** A profile as a compile leaves it, with the given long-term memories. */
fun sampleProfile(memories: List<MemoryItem> = emptyList()) = ExProfile(
    nickname = "阿青",
    memoriesText = "## 关系概览\n在一起两年。",
    personaText = FakeChatServer.persona(),
    longTermMemory = memories,
    qualityScore = 90,
)

/** Stores a workspace (the API key apart, as the app keeps it) before the app starts. */
fun saveWorkspace(snapshot: WorkspaceSnapshot) {
    val store = WorkspaceStore(app)
    check(store.save(snapshot) && store.saveConfig(snapshot.config.copy(apiKey = "sk-test")))
}

/** Starts MainActivity and returns its view model once the splash has gone. */
fun ComposeTestRule.launchApp(): Pair<ActivityScenario<MainActivity>, MainViewModel> {
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    mainClock.advanceTimeBy(MainActivity.SPLASH_MILLIS + 1000)
    var vm: MainViewModel? = null
    scenario.onActivity { vm = ViewModelProvider(it, MainViewModel.factory(app))[MainViewModel::class.java] }
    return scenario to vm!!
}
