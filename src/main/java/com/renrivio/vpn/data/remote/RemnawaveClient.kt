/*
 * Fetches subscription data from a panel by activation code and returns the outcome as a Result
 * instead of throwing. fetch builds the URL with buildUrl, runs a blocking GET on the IO
 * dispatcher through a client derived from the injected one, and packs the body and headers into a
 * SubscriptionPayload. HTTP error codes become messages through describeHttpError, and I/O and
 * other errors become SubscriptionException failures, while coroutine cancellation is rethrown.
 */
package com.renrivio.vpn.data.remote

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Загружает данные подписки из панели Remnawave по коду активации.
 *
 * Эндпоинт {адрес панели}/api/sub/{код} отдаёт тело и, если есть,
 * заголовок subscription-userinfo.
 */
@Singleton
class RemnawaveClient @Inject constructor(
    private val http: OkHttpClient,
) {
    /**
     * The derived client shares the injected client's connection pool and dispatcher; the 90 s
     * call timeout bounds the whole request, and the 30 s one bounds each read.
     */
    private val client: OkHttpClient = http.newBuilder()
        .callTimeout(90, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    suspend fun fetch(panelUrl: String?, activationCode: String): Result<SubscriptionPayload> =
        withContext(Dispatchers.IO) {
            // A null URL fails before any network call is made.
            val url = buildUrl(panelUrl, activationCode)
                ?: return@withContext Result.failure(SubscriptionException("Некорректный адрес панели"))

            val request = Request.Builder()
                .url(url)
                .header("User-Agent", USER_AGENT)
                .header("Accept", "application/json, text/plain, */*")
                .get()
                .build()

            try {
                // execute blocks, hence the IO dispatcher; use closes the response on every exit,
                // the early return included.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        return@withContext Result.failure(
                            SubscriptionException(describeHttpError(response.code))
                        )
                    }
                    // A missing body becomes an empty string; the whole body is read into memory.
                    val body = response.body?.string().orEmpty()
                    val userInfoHeader = response.header("subscription-userinfo")
                    // Все заголовки ответа, имена в нижнем регистре.
                    val headers = linkedMapOf<String, String>().apply {
                        for (name in response.headers.names()) {
                            // For a repeated header only its last value is kept.
                            put(name.lowercase(), response.header(name).orEmpty())
                        }
                    }
                    Result.success(
                        SubscriptionPayload(
                            body = body,
                            userInfoHeader = userInfoHeader,
                            headers = headers,
                        )
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation propagates instead of becoming a failed Result.
                throw e
            } catch (e: IOException) {
                Result.failure(SubscriptionException("Нет связи с панелью. Проверьте интернет."))
            } catch (e: Exception) {
                Result.failure(SubscriptionException("Ошибка запроса: ${e.message ?: "неизвестно"}"))
            }
        }

    private fun buildUrl(panelUrl: String?, activationCode: String): String? {
        // Trailing slashes are dropped so a base ending in '/' gives no double slash.
        val base = panelUrl.orEmpty().trim().trimEnd('/')
        // Any other scheme, or an empty or null address, yields null, which fetch turns into a
        // failure without a request.
        if (!base.startsWith("http://") && !base.startsWith("https://")) return null
        val code = activationCode.trim()
        if (code.isEmpty()) return null
        // Кодируем как сегмент пути: URLEncoder даёт '+' для пробела, в пути нужен %20.
        val encoded = URLEncoder.encode(code, "UTF-8").replace("+", "%20")
        // Example: code "a b/c" becomes "a%20b%2Fc", a single path segment; a literal '+' is
        // already %2B, so the replace leaves it alone.
        return "$base/api/sub/$encoded"
    }

    /**
     * Example: 503 falls in the 500..599 branch and 418 in the generic one, and both messages
     * include the code.
     */
    private fun describeHttpError(code: Int): String = when (code) {
        404 -> "Код активации не найден"
        401, 403 -> "Код активации недействителен или доступ заблокирован"
        429 -> "Слишком много запросов. Попробуйте позже."
        in 500..599 -> "Панель временно недоступна (ошибка $code)"
        else -> "Панель вернула ошибку $code"
    }

    companion object {
        // User-Agent, с которым запрашивается подписка.
        const val USER_AGENT = "v2rayNG/1.9.0"
    }
}
