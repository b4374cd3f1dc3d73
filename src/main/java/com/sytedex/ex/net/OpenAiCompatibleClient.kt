package com.sytedex.ex.net

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Calls an OpenAI-compatible chat-completions endpoint under baseUrl. The call runs on OkHttp's
 * threads and is cancelled with the coroutine, so stopping a reply ends the request at once.
 * Failures read as MainViewModel.readableError expects: the HTTP status in the message, "timeout"
 * for a timeout and "空内容" for a blank answer.
 */
class OpenAiCompatibleClient(
    private val baseUrl: String,
    private val apiKey: String,
    connectTimeoutMs: Int,
    readTimeoutMs: Int,
) {
    // Built from one shared client, so every call reuses its threads and connections.
    private val http = shared.newBuilder()
        .connectTimeout(connectTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
        .readTimeout(readTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
        .build()

    suspend fun complete(system: String, user: String, model: String, temperature: Double = 0.7): String =
        complete(system, listOf(ApiMessage("user", user)), model, temperature)

    /** The system prompt goes first, then the history as given. */
    suspend fun complete(system: String, history: List<ApiMessage>, model: String, temperature: Double = 0.7): String {
        val messages = JSONArray().put(JSONObject().put("role", "system").put("content", system))
        history.forEach { messages.put(JSONObject().put("role", it.role).put("content", it.content)) }
        val body = JSONObject()
            .put("model", model)
            .put("messages", messages)
            .put("temperature", temperature)
        val request = Request.Builder()
            .url(baseUrl.trim().trimEnd('/') + "/v1/chat/completions")
            .header("Authorization", "Bearer $apiKey")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        val text = execute(http.newCall(request))
        val content = JSONObject(text).getJSONArray("choices").getJSONObject(0)
            .getJSONObject("message").optString("content")
        if (content.isBlank()) throw IOException("模型返回空内容")
        return content
    }

    private suspend fun execute(call: Call): String = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp reports a timeout as "timeout", "connect timed out" or "Read timed out".
                val error = if (e is SocketTimeoutException || e is InterruptedIOException) IOException("timeout: ${e.message}", e) else e
                cont.resumeWithException(error)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        val text = it.body?.string().orEmpty()
                        if (!it.isSuccessful) throw IOException("HTTP ${it.code}: ${text.take(200)}")
                        cont.resume(text)
                    }
                } catch (e: IOException) {
                    onFailure(call, e)
                }
            }
        })
    }

    private companion object {
        val shared = OkHttpClient()
    }
}
