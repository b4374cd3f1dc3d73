/*
 * Holds the app's single UiState flow and turns user actions into changes to it: loading and
 * migrating the saved workspace, editing config and intake, compiling a profile through the
 * chat-completion client, sending and retrying chat turns, corrections, version rollback, and
 * background memory upkeep. Most mutators change _state through update and then call persist,
 * which debounces a snapshot write to WorkspaceStore on the IO dispatcher. Long-running work runs
 * in viewModelScope jobs kept in fields, so a request can be refused while one of its kind is
 * active, or can cancel work that would write over it. A successful reply may trigger
 * maybeSediment, which runs extraction, summary rollup and consolidation in that order under
 * memoryMutex. Every profile replacement except rollback goes through archiveAndSet, which keeps
 * up to ten earlier versions.
 */
package com.sytedex.ex.vm

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.sytedex.ex.data.AppConfig
import com.sytedex.ex.data.ChatFailure
import com.sytedex.ex.data.ChatMessage
import com.sytedex.ex.data.ClearChatMode
import com.sytedex.ex.data.Correction
import com.sytedex.ex.data.ExProfile
import com.sytedex.ex.data.IntakeInput
import com.sytedex.ex.data.MemoryItem
import com.sytedex.ex.data.ProfileVersion
import com.sytedex.ex.data.UiState
import com.sytedex.ex.data.WorkspaceSnapshot
import com.sytedex.ex.data.WorkspaceStore
import com.sytedex.ex.data.nowIso
import com.sytedex.ex.memory.ConversationContext
import com.sytedex.ex.memory.JsonExtract
import com.sytedex.ex.memory.MemoryEngine
import com.sytedex.ex.net.GeoWeatherContext
import com.sytedex.ex.net.OpenAiCompatibleClient
import com.sytedex.ex.prompt.CompiledProfileText
import com.sytedex.ex.prompt.ProfileCompiler
import com.sytedex.ex.prompt.Prompts
import com.sytedex.ex.ui.publishLauncherShortcut
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val store = WorkspaceStore(application)
    /**
     * One handle per kind of background work; the isActive checks and cancel calls on these fields
     * keep each kind to one run at a time and let conflicting flows stop each other.
     */
    private var persistJob: Job? = null
    private var compileJob: Job? = null
    private var replyJob: Job? = null
    private var memoryJob: Job? = null
    private var correctionJob: Job? = null
    private var apiKeyJob: Job? = null
    /**
     * Serializes memory runs, so a run started just after a cancelled one waits until the old one
     * leaves withLock.
     */
    private val memoryMutex = Mutex()
    /**
     * The single source of UI state; the public state exposes it read-only, and every write goes
     * through update so concurrent jobs do not lose each other's changes.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    /**
     * _state already holds a default UiState here, and load replaces it before construction
     * finishes.
     */
    init { load() }

    fun load() {
        val s = store.load()
        val config = migrateConfig(s.config)
        // Setup is shown only if the saved flag asks for it and there is still no profile; the
        // status line likewise depends only on whether a profile was loaded.
        _state.value = UiState(
            config = config,
            profile = s.profile,
            messages = ConversationContext.normalizeTurns(s.messages),
            intake = s.intake,
            versions = s.versions,
            showSetup = s.showSetup && s.profile == null,
            status = if (s.profile == null) "待生成档案" else "已载入档案",
            storageWarning = store.lastWarning
        )
        // Writes back only when migration changed the config, so an ordinary launch does not
        // rewrite storage.
        if (config != s.config) persist()
    }

    /**
     * Replaces a retired default for displayName and launcherLabel with the current AppConfig
     * default; a name the user chose themselves, and every other field, passes through unchanged.
     */
    private fun migrateConfig(config: AppConfig): AppConfig {
        val oldNames = setOf("墨创·ex关系档案")
        val defaults = AppConfig()
        return config.copy(
            displayName = if (config.displayName in oldNames) defaults.displayName else config.displayName,
            launcherLabel = if (config.launcherLabel in oldNames) defaults.launcherLabel else config.launcherLabel
        )
    }

    /**
     * The transform runs against the current config outside update, so it should be a pure copy of
     * the config it is given.
     */
    fun updateConfig(transform: (AppConfig) -> AppConfig) {
        val previous = state.value.config
        val next = transform(previous)
        // The API key has its own save path through saveConfig, debounced by 300 ms: each key
        // change cancels the pending save, so typing a key produces one save of the final value,
        // and a failed save only sets storageWarning.
        if (previous.apiKey != next.apiKey) {
            apiKeyJob?.cancel()
            apiKeyJob = viewModelScope.launch {
                delay(300)
                val saved = withContext(Dispatchers.IO) { store.saveConfig(next) }
                if (!saved) _state.update { it.copy(storageWarning = "API key 安全保存失败") }
            }
        }
        _state.update { it.copy(config = next) }
        // The whole config is also written in the general snapshot by persist.
        persist()
    }
    /**
     * The transform runs inside update, so it always sees the newest intake, and update may run it
     * more than once under contention.
     */
    fun updateIntake(transform: (IntakeInput) -> IntakeInput) { _state.update { it.copy(intake = transform(it.intake)) }; persist() }
    /**
     * The draft is kept in memory only; persist leaves it out of the snapshot.
     */
    fun updateDraft(text: String) { _state.update { it.copy(draft = text) } }
    fun setShowSetup(show: Boolean) { _state.update { it.copy(showSetup = show) }; persist() }

    /** 清空聊天；按模式决定是否同时清掉摘要和自动记忆（手动记忆始终保留）。 */
    fun clearChat(mode: ClearChatMode) {
        // A reply that finished after the clear would write baseMessages plus its answer back into
        // messages, and a memory run would write its old watermarks back into the profile, so both
        // jobs are stopped first.
        replyJob?.cancel()
        memoryJob?.cancel()
        _state.update { s ->
            val p = s.profile
            val newProfile = when (mode) {
                ClearChatMode.VISIBLE_ONLY -> p
                // The watermarks and the turn counter return to zero along with the summary, so
                // later memory and summary work starts again from the new, empty chat.
                ClearChatMode.WITH_SUMMARY -> p?.copy(rollingSummary = "", summarizedThroughMillis = 0, memoryProcessedThroughMillis = 0, turnsSinceMemory = 0, updatedAt = nowIso())
                ClearChatMode.WITH_AUTO_MEMORY -> p?.copy(
                    longTermMemory = p.longTermMemory.filter { it.source == "manual" },
                    rollingSummary = "", summarizedThroughMillis = 0, memoryProcessedThroughMillis = 0, turnsSinceMemory = 0, updatedAt = nowIso()
                )
            }
            val status = when (mode) {
                ClearChatMode.VISIBLE_ONLY -> "已清空聊天；摘要和记忆仍保留"
                ClearChatMode.WITH_SUMMARY -> "已清空聊天和摘要"
                ClearChatMode.WITH_AUTO_MEMORY -> "已清空聊天、摘要和自动记忆"
            }
            // busy is cleared because the reply was cancelled, and chatFailure is cleared so no
            // retry can point at a message that no longer exists.
            s.copy(profile = newProfile, messages = emptyList(), status = status, busy = false, chatFailure = null)
        }
        persist()
    }

    /**
     * A fresh client is built from the current config for each request, so config edits take
     * effect on the next call; timeouts have a floor of 5 s, e.g. readTimeoutSec 2 gives 5000 ms
     * and 30 gives 30000 ms.
     */
    private fun client() = OpenAiCompatibleClient(
        baseUrl = state.value.config.baseUrl,
        apiKey = state.value.config.apiKey,
        connectTimeoutMs = state.value.config.connectTimeoutSec.coerceAtLeast(5) * 1000,
        readTimeoutMs = state.value.config.readTimeoutSec.coerceAtLeast(5) * 1000
    )

    fun saveAndCompile(context: Context) {
        // A second tap while a compile is running is ignored, with no status change.
        if (compileJob?.isActive == true) return
        val config = state.value.config
        if (config.apiKey.isBlank()) {
            _state.update { it.copy(status = "先填 API key") }
            return
        }
        if (state.value.intake.nickname.isBlank()) {
            _state.update { it.copy(status = "先填对象昵称") }
            return
        }
        // Reply, memory and correction jobs all write into the profile this compile is about to
        // replace, so they are stopped before it starts.
        replyJob?.cancel(); memoryJob?.cancel(); correctionJob?.cancel()
        // The intake is captured now; edits made while the compile runs do not reach this request.
        val intake = state.value.intake
        val isRecompile = state.value.profile != null
        _state.update { it.copy(status = if (isRecompile) "正在彻底重编档案…" else "正在生成档案…", busy = true, compiling = true) }
        compileJob = viewModelScope.launch {
            try {
                // The first attempt uses the client's default temperature; its raw text is kept
                // because the repair prompt is built from it.
                val raw = client().complete(
                    Prompts.COMPILE_SYSTEM,
                    Prompts.buildProfilePrompt(intake),
                    config.model
                )
                // 首次解析不通过时，带着原输出再请求一次修复
                val compiled = ProfileCompiler.parse(raw, intake)
                    ?: run {
                        // The repair request sends the rejected output back at temperature 0.2.
                        val repaired = client().complete(
                            Prompts.COMPILE_SYSTEM,
                            Prompts.buildProfileRepairPrompt(intake, raw),
                            config.model,
                            temperature = 0.2
                        )
                        // If the repaired text also fails to parse, the exception reaches the
                        // catch below and the failure is shown with a retry hint.
                        ProfileCompiler.parse(repaired, intake) ?: throw IllegalStateException("档案结构或证据不足，自动修复后仍未通过质量校验")
                    }

                val profile = profileFromCompiled(compiled, intake)
                // archiveAndSet assigns the real version number and keeps the earlier createdAt,
                // overriding the values profileFromCompiled sets.
                archiveAndSet(profile, if (isRecompile) "彻底重编" else "首次生成")
                // The shortcut is published only after the new profile is stored, using the config
                // as it stands at that moment.
                publishLauncherShortcut(context, state.value.config)
                // A score of 80 or more reports only the score; 79 or less also suggests adding
                // representative messages.
                val hint = if (compiled.qualityScore >= 80) "质量 ${compiled.qualityScore} 分"
                    else "质量 ${compiled.qualityScore} 分，建议补充代表性消息"
                _state.update { it.copy(status = "档案已生成 · $hint", busy = false, compiling = false) }
            } catch (e: Exception) {
                // A failure leaves the existing profile and versions as they were; only the
                // status, busy and compiling flags change.
                val message = e.message ?: "未知错误"
                _state.update { it.copy(status = "生成失败：$message，可重试", busy = false, compiling = false) }
            }
        }
    }

    /** 以编译结果中的 memories / persona 作为运行时档案内容。 */
    private fun profileFromCompiled(compiled: CompiledProfileText, intake: IntakeInput): ExProfile {
        return ExProfile(
            nickname = intake.nickname.ifBlank { "TA" },
            basicInfo = intake.basicInfo,
            personaInput = intake.personaInput,
            sampleMessages = intake.sampleMessages,
            memoriesText = compiled.memories,
            personaText = compiled.persona,
            personaCorrections = emptyList(),
            memoriesCorrections = emptyList(),
            longTermMemory = emptyList(),
            rollingSummary = "",
            qualityScore = compiled.qualityScore,
            qualityNotes = compiled.qualityNotes,
            version = 1,
            createdAt = nowIso(),
            updatedAt = nowIso()
        )
    }

    /** 发送用户消息并在后台生成回复。 */
    fun sendMessage(context: Context) {
        // One reply at a time; a send during a running reply does nothing and keeps the draft.
        if (replyJob?.isActive == true) return
        val text = state.value.draft.trim()
        val config = state.value.config
        val profile = state.value.profile
        // A blank draft or a missing profile is a silent no-op; only a missing key gets a status
        // message.
        if (text.isBlank() || profile == null) return
        if (config.apiKey.isBlank()) { _state.update { it.copy(status = "先填 API key") }; return }

        // The turnId links the user message with the assistant reply, which lets a retry find and
        // drop the answers of that one turn.
        val turnId = UUID.randomUUID().toString()
        val userMsg = ChatMessage(role = "user", content = text, turnId = turnId)
        // The reply is later appended to this list rather than to whatever messages hold then, so
        // it always follows its own user message.
        val baseMessages = state.value.messages + userMsg
        _state.update { it.copy(messages = baseMessages, draft = "", status = "正在回复", busy = true, chatFailure = null) }
        // Saving now keeps the user message even if the reply fails or the app is closed before it
        // arrives.
        persist()
        startReply(context, config, profile, userMsg, baseMessages)
    }

    /** 重试同一条 user 消息，不重复插入 user，并去掉该轮末尾已有的助手回复。 */
    fun retryLastMessage(context: Context) {
        if (replyJob?.isActive == true) return
        // A retry is possible only after startReply recorded a failure, and only for that failed
        // message.
        val failure = state.value.chatFailure ?: return
        val profile = state.value.profile ?: return
        val config = state.value.config
        // If the failed user message is gone, for example after clearChat, the retry does nothing.
        val userMsg = state.value.messages.firstOrNull { it.id == failure.userMessageId } ?: return
        // Only trailing assistant messages of the failed turn are removed: for [u1, a1, u2, a2]
        // with u2's turn failed the result is [u1, a1, u2], while earlier turns are never touched.
        val baseMessages = state.value.messages.dropLastWhile { it.turnId == failure.turnId && it.role == "assistant" }
        _state.update { it.copy(messages = baseMessages, status = "正在重试", busy = true, chatFailure = null) }
        startReply(context, config, profile, userMsg, baseMessages)
    }

    /**
     * Shared by send and retry; the caller has already set busy and put the user message in
     * baseMessages.
     */
    private fun startReply(context: Context, config: AppConfig, profile: ExProfile, userMsg: ChatMessage, baseMessages: List<ChatMessage>) {
        replyJob = viewModelScope.launch {
            try {
                // Memories relevant to this message go into the system prompt and are marked used.
                val memories = MemoryEngine.retrieve(profile.longTermMemory, userMsg.content)
                val ctx = GeoWeatherContext.collect(context, config)
                // Location and weather are shown in the UI before the model request starts.
                _state.update { it.copy(locationText = ctx.locationText, weatherText = ctx.weatherText, contextHint = ctx.hint) }
                // The system prompt combines config, profile, location and weather context and the
                // retrieved memories, while the message list comes from recentApiMessages over
                // baseMessages.
                val reply = client().complete(
                    Prompts.buildChatPrompt(config, profile, ctx, memories),
                    ConversationContext.recentApiMessages(baseMessages),
                    config.model
                )
                val assistantMsg = ChatMessage(role = "assistant", content = reply.trim(), turnId = userMsg.turnId)
                // The memory changes are applied to the profile currently in state, so memory work
                // that finished during the request is kept; the turn counter raised here is what
                // maybeSediment compares with memoryEveryTurns.
                _state.update { s ->
                    s.copy(
                        profile = s.profile?.let { it.copy(longTermMemory = MemoryEngine.markUsed(it.longTermMemory, memories), turnsSinceMemory = it.turnsSinceMemory + 1) },
                        messages = baseMessages + assistantMsg,
                        status = "",
                        busy = false,
                        chatFailure = null
                    )
                }
                persist()
                // Memory work starts only after a reply succeeds, and runs in its own job so the
                // chat is never held up by it.
                maybeSediment()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the job ends as cancelled. No chatFailure is
                // recorded, so a stopped reply offers no retry. A compile that cancelled the reply
                // keeps busy on.
                _state.update { it.copy(busy = it.compiling) }
                throw e
            } catch (e: Exception) {
                // Recording the user message id and turnId is what enables retryLastMessage for
                // this turn.
                _state.update {
                    it.copy(
                        status = readableError(e),
                        busy = false,
                        chatFailure = ChatFailure(userMessageId = userMsg.id, turnId = userMsg.turnId)
                    )
                }
            }
        }
    }

    /**
     * Cancellation goes through the CancellationException branch in startReply, which resets busy.
     */
    fun stopReply() { replyJob?.cancel(); replyJob = null }

    /**
     * Checks run in order, so the first match wins: a message containing both "401" and "timeout"
     * reports the key problem; any other message is cut to 160 characters, and a null message gets
     * a generic text.
     */
    private fun readableError(error: Throwable): String = when {
        error.message?.contains("401") == true || error.message?.contains("unauthorized", true) == true -> "API key 无效或没有权限"
        error.message?.contains("timeout", true) == true -> "连接或读取超时"
        error.message?.contains("空内容") == true -> "模型没有返回有效内容"
        else -> error.message?.take(160) ?: "网络或模型服务异常"
    }

    /** 累计轮数达到阈值后在后台沉淀记忆、滚动摘要并合并记忆；失败不阻断对话。 */
    private fun maybeSediment() {
        val config = state.value.config
        val profile = state.value.profile ?: return
        // With memory disabled nothing is extracted, and turnsSinceMemory keeps counting up.
        if (!config.memoryEnabled) return
        // For example, with memoryEveryTurns 6 the sixth successful reply since the last reset
        // starts a run.
        if (profile.turnsSinceMemory < config.memoryEveryTurns) return
        if (memoryJob?.isActive == true) return
        // Only this memory job can start memory work; a call made while one is running is skipped,
        // and the next reply checks again.
        memoryJob = viewModelScope.launch {
            memoryMutex.withLock {
                _state.update { it.copy(memoryBusy = true) }
                try {
                    // The order matters: consolidation runs last so that items just extracted can
                    // take part in it.
                    sedimentMemories(config, profile)
                    maybeRollupSummary(config)
                    maybeConsolidate(config)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // If extraction failed, turnsSinceMemory is still at or above the threshold,
                    // so the next reply starts another attempt; a failure in a later step keeps
                    // what earlier steps already saved.
                    _state.update { it.copy(status = "聊天已保存，后台记忆将在下轮重试") }
                } finally {
                    _state.update { it.copy(memoryBusy = false) }
                }
            }
        }
    }

    /**
     * The profile parameter supplies only the nickname; the watermark is read from the newest
     * state so that messages already processed are not sent again.
     */
    private suspend fun sedimentMemories(config: AppConfig, profile: ExProfile) {
        val currentProfile = state.value.profile ?: return
        val newMessages = state.value.messages
            .filter { it.timeMillis > currentProfile.memoryProcessedThroughMillis }
            .takeLast(config.memoryEveryTurns * 8)
        if (newMessages.isEmpty()) return
        val dialogue = newMessages.joinToString("\n") { m ->
            val who = if (m.role == "user") "[用户]" else "[${profile.nickname.ifBlank { "TA" }}]"
            "$who ${m.content}"
        }
        val memPrompt = Prompts.buildMemoryExtractPrompt(profile.nickname.ifBlank { "TA" }, dialogue)
        val raw = client().complete("You are a memory extractor. Output JSON only.", memPrompt, config.model, temperature = 0.2)
        val items = JsonExtract.parseMemoryItems(raw, "chat")
        // The watermark moves to the newest message sent, whether or not anything was extracted.
        val processedThrough = newMessages.maxOf { it.timeMillis }
        // An empty result still advances the watermark and resets the counter, so the same
        // dialogue is not sent again on every later reply.
        if (items.isEmpty()) {
            _state.update { cur -> cur.copy(profile = cur.profile?.copy(memoryProcessedThroughMillis = processedThrough, turnsSinceMemory = 0)) }
            persist()
            return
        }
        _state.update { s ->
            s.profile?.let {
                s.copy(profile = it.copy(
                    longTermMemory = MemoryEngine.addExtracted(it.longTermMemory, items),
                    memoryProcessedThroughMillis = processedThrough,
                    turnsSinceMemory = 0,
                    updatedAt = nowIso()
                ))
            } ?: s
        }
        persist()
    }

    private suspend fun maybeRollupSummary(config: AppConfig) {
        val messages = state.value.messages
        val profile = state.value.profile ?: return
        // The recent part of the chat is kept out of the summary: a summaryThreshold of 40 keeps
        // 20 turns, while 12 would give 6, which is raised to the floor of 10.
        val recentKeep = (config.summaryThreshold / 2).coerceAtLeast(10)
        if (ConversationContext.turnCount(messages) <= recentKeep) return
        // Which messages qualify past summarizedThroughMillis is decided by ConversationContext;
        // none qualifying means no request.
        val olderCandidate = ConversationContext.messagesEligibleForSummary(messages, profile.summarizedThroughMillis)
        if (olderCandidate.isEmpty()) return
        val dialogue = olderCandidate.joinToString("\n") { m -> "${if (m.role == "user") "[用户]" else "[${profile.nickname.ifBlank { "TA" }}]"} ${m.content}" }
        // The previous rolling summary goes into the prompt, so each new summary extends the old
        // one instead of starting over.
        val prompt = Prompts.buildSummaryPrompt(profile.nickname.ifBlank { "TA" }, profile.rollingSummary, dialogue)
        val summary = client().complete("You are a conversation summarizer. Output the summary as plain text only, in Chinese.", prompt, config.model, temperature = 0.3)
        // A blank answer leaves the summary and its watermark unchanged, so the same messages
        // qualify again next time.
        if (summary.isBlank()) return
        val throughMillis = olderCandidate.maxOf { it.timeMillis }
        _state.update { s -> s.copy(profile = s.profile?.copy(rollingSummary = summary.trim(), summarizedThroughMillis = throughMillis, updatedAt = nowIso()), status = "已更新早期对话摘要") }
        persist()
    }

    private suspend fun maybeConsolidate(config: AppConfig) {
        val p = state.value.profile ?: return
        if (!MemoryEngine.needsConsolidation(p.longTermMemory)) return
        val candidates = MemoryEngine.consolidationCandidates(p.longTermMemory)
        // Fewer than four candidates are not worth a merge request, even when needsConsolidation
        // asks for one.
        if (candidates.size < 4) return
        val prompt = Prompts.buildMemoryMergePrompt(candidates)
        val raw = client().complete("You are a memory consolidator. Output a JSON array only.", prompt, config.model, temperature = 0.2)
        val merged = JsonExtract.parseMemoryItems(raw, "merge")
        if (merged.isEmpty()) return
        // Consolidation is applied to the current memory list, using the candidates chosen before
        // the request, so items added in the meantime are passed to applyConsolidation as well.
        _state.update { s ->
            s.profile?.let {
                s.copy(profile = it.copy(
                    longTermMemory = MemoryEngine.applyConsolidation(it.longTermMemory, candidates, merged),
                    updatedAt = nowIso()))
            } ?: s
        }
        persist()
    }

    /** 手动「这条记住」— 立刻写入为 fact 记忆条目，不等触发周期。 */
    fun pinMemory(content: String) {
        val c = content.trim()
        if (c.isBlank()) return
        _state.update { s ->
            val p = s.profile ?: return@update s
            // A pinned item gets salience 5 and source "manual", which keeps it through the
            // WITH_AUTO_MEMORY clear.
            val item = MemoryItem(kind = "fact", content = c, salience = 5, source = "manual")
            s.copy(profile = p.copy(longTermMemory = p.longTermMemory + item, updatedAt = nowIso()), status = "已记住")
        }
        persist()
    }

    fun deleteMemory(id: String) {
        // An unknown id leaves the list unchanged but still updates updatedAt and saves.
        _state.update { s -> s.profile?.let { s.copy(profile = it.copy(longTermMemory = it.longTermMemory.filterNot { m -> m.id == id }, updatedAt = nowIso())) } ?: s }
        persist()
    }

    fun applyCorrection(correction: String) {
        // One correction at a time; a second call while one runs is ignored.
        if (correctionJob?.isActive == true) return
        val current = state.value.profile ?: return
        // 先停掉后台记忆任务；落库时重新读取最新 profile，避免覆盖刚写入的记忆。
        memoryJob?.cancel()
        val text = correction.trim()
        if (text.isBlank()) return
        // Every path that ends without an exception clears busy again below.
        _state.update { it.copy(status = "正在应用纠错", busy = true) }
        correctionJob = viewModelScope.launch {
            val config = state.value.config
            try {
                // 第一步：让模型判断纠错归属 persona 还是 memories，解析失败时按 persona 处理
                val classifyRaw = client().complete(
                    "You are a correction classifier. Output JSON only.",
                    Prompts.buildCorrectionClassifyPrompt(current, text),
                    config.model,
                    temperature = 0.2
                )
                // An answer that cannot be parsed becomes a persona correction holding the user's
                // raw text.
                val parsedCorrection = JsonExtract.parseCorrection(classifyRaw)
                    ?: Correction(scope = "persona", right = text)

                // 第二步：按 scope 路由写入
                if (parsedCorrection.scope == "memories") {
                    val latest = state.value.profile ?: current
                    // Corrections are added on top of the newest profile, so a correction that
                    // landed during the request is kept.
                    val merged = latest.memoriesCorrections.appendCappedCorrection(parsedCorrection)
                    archiveAndSet(latest.copy(memoriesCorrections = merged, updatedAt = nowIso()), "memories 纠错")
                    _state.update { it.copy(status = "已记录 memories 纠错", busy = false) }
                    return@launch
                }

                // 第三步（仅 persona scope）：合成重编，失败降级
                val latest = state.value.profile ?: current
                val merged = latest.personaCorrections.appendCappedCorrection(parsedCorrection)

                // A failed or rejected rewrite does not reach the outer catch; only a cancellation
                // does. The correction is still stored and the persona text is kept.
                val rewrittenPersona = runCatching {
                    client().complete(
                        Prompts.COMPILE_SYSTEM,
                        Prompts.buildPersonaRewritePrompt(latest, merged),
                        config.model,
                        temperature = 0.4
                    )
                }.onFailure { if (it is CancellationException) throw it }
                    .getOrNull()?.takeIf { validateRewrittenPersona(it, latest.personaText) }

                val newPersona = rewrittenPersona?.takeIf { it.isNotBlank() } ?: latest.personaText
                val newProfile = latest.copy(personaText = newPersona, personaCorrections = merged, updatedAt = nowIso())
                archiveAndSet(newProfile, "persona 纠错")
                // The status reflects whether a validated rewrite was used; the correction is
                // stored in both cases.
                val status = if (rewrittenPersona != null) "纠错已合并进 persona" else "纠错已记录（重编失败）"
                _state.update { it.copy(status = status, busy = false) }

            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // 离线兜底：直接追加到 persona corrections
                val fallback = Correction(scope = "persona", right = text)
                val latest = state.value.profile ?: current
                val merged = latest.personaCorrections.appendCappedCorrection(fallback)
                archiveAndSet(latest.copy(personaCorrections = merged, updatedAt = nowIso()), "纠错兜底")
                _state.update { it.copy(status = "纠错已记录（离线兜底）", busy = false) }
            }
        }
    }

    /**
     * Keeps the newest 50: with 50 stored, adding one drops the oldest.
     */
    private fun List<Correction>.appendCappedCorrection(item: Correction): List<Correction> {
        return (this + item).takeLast(50)
    }

    /** 校验合成输出：长度 ≥ 原文 55%、含六层标记、含 Correction 或"纠错"字样，防止合成结果退化。 */
    private fun validateRewrittenPersona(candidate: String, previous: String): Boolean {
        // For example, with a previous text of 1000 characters, a candidate needs at least 550;
        // 549 is rejected before the markers are checked.
        if (candidate.length < (previous.length * 0.55).toInt()) return false
        val hasLayers = listOf("Layer 0", "Layer 1", "Layer 2", "Layer 3", "Layer 4", "Layer 5")
            .all { candidate.contains(it, ignoreCase = true) }
        val hasCorrection = candidate.contains("Correction", ignoreCase = true) || candidate.contains("纠错")
        return hasLayers && hasCorrection
    }

    /**
     * Makes the given profile current and archives the old one, giving the new profile the next
     * version number.
     */
    private fun archiveAndSet(profile: ExProfile, note: String) {
        _state.update { s ->
            val old = s.profile
            // For example, an old v3 with no v3 in history is archived as v3 and the new profile
            // becomes v4.
            val (archiveVersion, newVersion) = nextProfileVersions(old, s.versions)
            val nextVersions = if (old != null) {
                // 旧档案以归档版本号存入历史，最多保留 10 个版本
                val archived = old.copy(version = archiveVersion)
                (s.versions + ProfileVersion(archiveVersion, nowIso(), note, archived)).takeLast(10)
            } else s.versions
            // createdAt keeps the first profile's value through every recompile and correction.
            val createdAt = if (old != null) old.createdAt else profile.createdAt
            // showSetup is turned off, since a profile now exists, and lastCompiled records when
            // it happened.
            s.copy(profile = profile.copy(version = newVersion, createdAt = createdAt, updatedAt = nowIso()), versions = nextVersions, showSetup = false, lastCompiled = nowIso())
        }
        persist()
    }

    fun rollbackTo(version: Int) {
        _state.update { s ->
            val target = s.versions.findLast { it.version == version } ?: return@update s
            // 保存当前版（回滚前的），保证回滚后可以再回去
            val currentVersion = s.profile?.let { cur ->
                ProfileVersion(cur.version, nowIso(), "回滚前存档", cur)
            }
            // The restored content gets a number above the current one: rolling back from v5 to v2
            // gives v2's content as v6, while the v5 being replaced is archived first.
            val newProfile = target.profile.copy(version = (s.profile ?: target.profile).version + 1)
            // The target stays in history, and only the last ten entries are kept.
            val newVersions = (s.versions + listOfNotNull(currentVersion)).takeLast(10)
            s.copy(
                profile = newProfile.copy(updatedAt = nowIso()),
                versions = newVersions,
                status = "已回滚到 v$version"
            )
        }
        persist()
    }

    /** 防抖写入本地存储；IO 移到后台线程。 */
    private fun persist() {
        // Each call restarts the 250 ms wait, so a burst of changes leads to one write.
        persistJob?.cancel()
        persistJob = viewModelScope.launch {
            delay(250)
            // State is read after the wait, so the write holds the newest values, not those from
            // when persist was called.
            val current = state.value
            val snapshot = WorkspaceSnapshot(
                config = current.config,
                profile = current.profile,
                messages = current.messages,
                intake = current.intake,
                versions = current.versions,
                showSetup = current.showSetup
            )
            val savedOk = withContext(Dispatchers.IO) { store.save(snapshot) }
            // A successful save clears only a warning that begins with the local-save-failure
            // prefix; other warnings, such as one from saving the API key, stay.
            _state.update { it.copy(storageWarning = if (savedOk) {
                if (it.storageWarning.startsWith("本地保存失败")) "" else it.storageWarning
            } else {
                store.lastWarning.ifBlank { "本地保存失败" }
            }) }
        }
    }

    companion object {
        /**
         * Returns the archive number for the outgoing profile and the number for the new one; with
         * no previous profile the result is (0, 1).
         */
        internal fun nextProfileVersions(previous: ExProfile?, versions: List<ProfileVersion>): Pair<Int, Int> {
            val sourceVersion = previous?.version ?: return 0 to 1
            val highest = maxOf(sourceVersion, versions.maxOfOrNull { it.version } ?: 0)
            // 历史里已有同号版本时，归档号顺延到最高版本之后
            val archiveVersion = if (versions.any { it.version == sourceVersion }) highest + 1 else sourceVersion
            return archiveVersion to archiveVersion + 1
        }

        /**
         * The factory builds a MainViewModel for any requested class, so it should only be used
         * where MainViewModel is asked for.
         */
        fun factory(application: Application): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(application) as T
        }
    }
}
