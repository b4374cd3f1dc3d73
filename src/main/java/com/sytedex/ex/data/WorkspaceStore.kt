package com.sytedex.ex.data

import android.app.Application
import android.content.Context
import java.io.File
import kotlinx.serialization.json.Json

/**
 * Keeps the workspace as one JSON file in the app's private files. The API key never enters that
 * JSON (AppConfig.apiKey is @Transient): it is kept on its own in private preferences and put back
 * into the config on load.
 */
class WorkspaceStore(private val application: Application) {
    private val file = File(application.filesDir, "workspace.json")
    private val secrets = application.getSharedPreferences("sytedex_secrets", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Why the last load or save fell short; blank when it did not. */
    var lastWarning: String = ""
        private set

    fun load(): WorkspaceSnapshot {
        lastWarning = ""
        val snapshot = if (!file.exists()) WorkspaceSnapshot() else runCatching {
            json.decodeFromString(WorkspaceSnapshot.serializer(), file.readText())
        }.getOrElse {
            lastWarning = "本地工作区读取失败，已使用默认设置：${it.message?.take(80) ?: it.javaClass.simpleName}"
            WorkspaceSnapshot()
        }
        return snapshot.copy(config = snapshot.config.copy(apiKey = secrets.getString(KEY_API, "") ?: ""))
    }

    /** Writes a temporary file first and renames it over the old one, so a failed write loses nothing. */
    fun save(snapshot: WorkspaceSnapshot): Boolean = runCatching {
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(json.encodeToString(WorkspaceSnapshot.serializer(), snapshot))
        check(tmp.renameTo(file)) { "无法替换 ${file.name}" }
        lastWarning = ""
    }.onFailure {
        lastWarning = "本地保存失败：${it.message?.take(80) ?: it.javaClass.simpleName}"
    }.isSuccess

    fun saveConfig(config: AppConfig): Boolean = secrets.edit().putString(KEY_API, config.apiKey).commit()

    private companion object {
        const val KEY_API = "api_key"
    }
}
