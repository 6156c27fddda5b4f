/*
 * Talks to the support chat service with OkHttp and JSON: each public method builds a request,
 * runs it on the IO dispatcher through call, and maps the reply into ChatMessage or ChatThread
 * values. request checks the configured base URL and adds the bearer token only for admin paths.
 * execute turns a non-2xx status into a ChatException with a readable message. call converts
 * ChatException, IOException and JSONException into Result.failure, so callers get those failures
 * as values instead of exceptions.
 */
package com.renrivio.vpn.data.chat

import com.renrivio.vpn.BuildConfig
import java.io.IOException
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Клиент сервиса чата поддержки ({адрес чата}).
 *
 *  - GET  /threads/{threadId}/messages        — сообщения треда;
 *  - POST /threads/{threadId}/messages        — сообщение пользователя {name, body};
 *  - GET  /admin/threads                      — треды (админ);
 *  - POST /admin/threads/{threadId}/messages  — ответ админа {body}.
 *
 * Админские вызовы несут тот же токен, что и API панели.
 */
@Singleton
class ChatClient @Inject constructor(
    private val http: OkHttpClient,
) {
    /**
     * Trailing slashes are dropped because every path below starts with '/', e.g. a base ending in
     * "chat/" plus "/admin/threads" gives "chat/admin/threads" with one slash.
     */
    private val baseUrl: String = BuildConfig.CHAT_URL.trim().trimEnd('/')
    private val token: String = BuildConfig.PANEL_API_TOKEN.trim()

    /**
     * Messages keep the order the server lists them in; array entries that are not objects are
     * skipped.
     */
    suspend fun messages(threadId: String): Result<List<ChatMessage>> = call {
        val json = execute(request("/threads/${segment(threadId)}/messages").get().build())
        json.getJSONArray("messages").mapObjects { it.toMessage() }
    }

    /**
     * The reply body is parsed but not used; a 2xx reply that is not a JSON object still ends as a
     * failure because execute parses it.
     */
    suspend fun send(threadId: String, name: String, body: String): Result<Unit> = call {
        val payload = JSONObject().put("name", name).put("body", body)
        execute(request("/threads/${segment(threadId)}/messages").post(payload.toBody()).build())
    }

    suspend fun threads(): Result<List<ChatThread>> = call {
        val json = execute(request("/admin/threads", admin = true).get().build())
        json.getJSONArray("threads").mapObjects { it.toThread() }
    }

    /**
     * Same path shape as send under /admin, sent with the bearer token; only the body field goes
     * in the payload.
     */
    suspend fun reply(threadId: String, text: String): Result<Unit> = call {
        val payload = JSONObject().put("body", text)
        execute(request("/admin/threads/${segment(threadId)}/messages", admin = true).post(payload.toBody()).build())
    }

    /** Runs on IO; every failure becomes a Result.failure carrying a message to show. */
    private suspend fun <T> call(block: () -> T): Result<T> = withContext(Dispatchers.IO) {
        // ChatException is caught first so its own message survives; the other two types are
        // replaced by fixed messages.
        try {
            Result.success(block())
        } catch (e: ChatException) {
            Result.failure(e)
        } catch (e: IOException) {
            Result.failure(ChatException("Нет связи с чатом. Проверьте интернет."))
        } catch (e: org.json.JSONException) {
            Result.failure(ChatException("Некорректный ответ чата"))
        }
    }

    private fun request(path: String, admin: Boolean = false): Request.Builder {
        // Checked on each request, so an unconfigured build fails every call with this message
        // instead of failing at construction.
        if (baseUrl.isEmpty()) throw ChatException("Чат поддержки не настроен")
        // toHttpUrlOrNull gives null for a malformed or non-http(s) URL, which becomes this
        // message.
        val url = "$baseUrl$path".toHttpUrlOrNull() ?: throw ChatException("Некорректный адрес чата")
        return Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .apply { if (admin) header("Authorization", "Bearer $token") }
    }

    /**
     * use closes the response even when throwing; a missing body becomes "", which JSONObject
     * rejects, so the caller sees the "incorrect reply" message.
     */
    private fun execute(request: Request): JSONObject =
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw ChatException(describeHttpError(response.code))
            JSONObject(response.body?.string().orEmpty())
        }

    /**
     * e.g. 403 gives the access message, 503 the "temporarily unavailable (ошибка 503)" message,
     * 418 the generic one.
     */
    private fun describeHttpError(code: Int): String = when (code) {
        401, 403 -> "Чат отклонил доступ"
        404 -> "Чат не найден"
        in 500..599 -> "Чат временно недоступен (ошибка $code)"
        else -> "Чат вернул ошибку $code"
    }

    /**
     * URLEncoder does form encoding, where a space becomes '+', which a path would read as a
     * literal plus; e.g. "a b/c" becomes "a%20b%2Fc".
     */
    private fun segment(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private fun JSONObject.toBody() = toString().toRequestBody(JSON)

    /**
     * optJSONObject gives null for a non-object entry and mapNotNull drops it, so [{…}, 5, {…}]
     * yields two items.
     */
    private fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> =
        (0 until length()).mapNotNull { optJSONObject(it)?.let(transform) }

    /**
     * id is required: getLong throws JSONException when it is missing and the whole call fails;
     * the other fields fall back to optString's default.
     */
    private fun JSONObject.toMessage() = ChatMessage(
        id = getLong("id"),
        author = optString("author"),
        body = optString("body"),
        createdAt = optString("createdAt"),
    )

    /**
     * threadId is required in the same way; total falls back to 0 when absent.
     */
    private fun JSONObject.toThread() = ChatThread(
        threadId = getString("threadId"),
        name = optString("name"),
        lastMessage = optString("lastMessage"),
        lastAuthor = optString("lastAuthor"),
        lastAt = optString("lastAt"),
        total = optInt("total"),
    )

    /** Failure whose message is shown as is. */
    private class ChatException(message: String) : Exception(message)

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
