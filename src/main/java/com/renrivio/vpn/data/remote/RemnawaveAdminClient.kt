package com.renrivio.vpn.data.remote

import com.renrivio.vpn.BuildConfig
import java.io.IOException
import java.net.URLEncoder
import java.time.Duration
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Клиент административного REST API панели Remnawave ({адрес панели}/api/users)
 * с токеном доступа из сборки.
 *
 * Ответы панели приходят в обёртке `response`. Поиск по имени и короткому UUID
 * возвращает null, если пользователя нет (404); прочие ошибки бросают
 * [ProvisioningException] с текстом для пользователя. Блокирующие методы
 * вызываются вне главного потока; [findUser] и [createUser] переходят на IO сами.
 */
@Singleton
class RemnawaveAdminClient @Inject constructor(
    private val http: OkHttpClient,
) {
    /**
     * Trailing '/' is trimmed so that paths, which all start with '/', join with a single slash.
     */
    private val baseUrl: String = BuildConfig.PANEL_URL.trim().trimEnd('/')
    private val token: String = BuildConfig.PANEL_API_TOKEN.trim()

    /** Заданы ли в сборке и адрес панели, и токен API. */
    val isConfigured: Boolean
        get() = baseUrl.isNotEmpty() && token.isNotEmpty()

    /**
     * A 404 means no such username and gives null. Any other error throws.
     */
    suspend fun findUser(username: String): ProvisionedUser? = withContext(Dispatchers.IO) {
        execute(request("/api/users/by-username/${segment(username)}").get().build(), notFoundIsNull = true)
            ?.toProvisionedUser()
    }

    /**
     * No description is sent, so isClaimed in PanelCredentialsCodec sees null and the user counts
     * as unclaimed.
     */
    suspend fun createUser(username: String): ProvisionedUser = withContext(Dispatchers.IO) {
        create(username, description = null).toProvisionedUser()
    }

    /**
     * Blocking: call off the main thread. A 404 gives null.
     */
    fun findByShortUuid(shortUuid: String): PanelUser? =
        execute(request("/api/users/by-short-uuid/${segment(shortUuid)}").get().build(), notFoundIsNull = true)
            ?.toPanelUser()

    /** Все пользователи панели, постранично. */
    fun listUsers(): List<PanelUser> {
        val users = ArrayList<PanelUser>()
        var start = 0
        while (true) {
            // Never null here because notFoundIsNull is false, so a 404 throws instead.
            val page = execute(request("/api/users?start=$start&size=$PAGE_SIZE").get().build())!!
            // A missing "users" array is treated as a malformed reply, not as an empty page.
            val items = page.optJSONArray("users")
                ?: throw ProvisioningException("Некорректный ответ панели")
            for (i in 0 until items.length()) {
                items.optJSONObject(i)?.let { users += it.toPanelUser() }
            }
            // start advances by the number of items actually returned, so a page shorter than
            // PAGE_SIZE skips no one. If "total" is absent, optInt falls back to start and the
            // loop stops after this page.
            start += items.length()
            // An empty page ends the loop even if "total" claims more, so it always terminates.
            if (items.length() == 0 || start >= page.optInt("total", start)) break
        }
        return users
    }

    /**
     * The user is identified by the id in the body, and only the description is sent.
     */
    fun updateDescription(id: Long, description: String) {
        val body = JSONObject()
            .put("id", id)
            .put("description", description)
        // The reply is discarded, but execute still throws on a non-2xx status or on a body
        // without "response".
        execute(request("/api/users").patch(body.toString().toRequestBody(JSON)).build())
    }

    /** Пользователь-приглашение: описание [INVITE_MARKER] означает, что код ещё не использован. */
    fun createInviteUser(username: String): PanelUser = create(username, INVITE_MARKER).toPanelUser()

    fun deleteUser(id: Long) {
        // A 404 throws here, because notFoundIsNull is false.
        execute(request("/api/users/$id").delete().build())
    }

    /**
     * New users start ACTIVE, with trafficLimitBytes 0, NO_RESET and an expiry NEW_USER_TERM_DAYS
     * (30) days from now.
     */
    private fun create(username: String, description: String?): JSONObject {
        val body = JSONObject()
            .put("username", username)
            .put("status", "ACTIVE")
            .put("trafficLimitBytes", 0)
            .put("trafficLimitStrategy", "NO_RESET")
            .put("expireAt", Instant.now().plus(Duration.ofDays(NEW_USER_TERM_DAYS)).toString())
        // When there is no description, the key is left out rather than sent as JSON null.
        if (description != null) body.put("description", description)
        // Non-null because notFoundIsNull is false.
        return execute(request("/api/users").post(body.toString().toRequestBody(JSON)).build())!!
    }

    private fun request(path: String): Request.Builder {
        // Throws on every call when the URL or the token is missing, before any network use.
        if (!isConfigured) throw ProvisioningException("Панель не настроена")
        val url = "$baseUrl$path".toHttpUrlOrNull()
            ?: throw ProvisioningException("Некорректный адрес панели")
        return Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
    }

    /** Returns the `response` object; null only for a 404 when [notFoundIsNull]. */
    private fun execute(request: Request, notFoundIsNull: Boolean = false): JSONObject? {
        val text = try {
            http.newCall(request).execute().use { response ->
                if (response.code == 404 && notFoundIsNull) return null
                if (!response.isSuccessful) throw ProvisioningException(describeHttpError(response.code))
                response.body?.string().orEmpty()
            }
        } catch (e: IOException) {
            throw ProvisioningException("Нет связи с панелью. Проверьте интернет.")
        }
        return try {
            // Every reply is unwrapped from "response". An empty body or a body without that key
            // counts as malformed.
            JSONObject(text).getJSONObject("response")
        } catch (e: JSONException) {
            throw ProvisioningException("Некорректный ответ панели")
        }
    }

    private fun describeHttpError(code: Int): String = when (code) {
        401, 403 -> "Панель отклонила токен доступа"
        404 -> "Пользователь не найден в панели"
        in 500..599 -> "Панель временно недоступна (ошибка $code)"
        else -> "Панель вернула ошибку $code"
    }

    /** Кодируем как сегмент пути: URLEncoder даёт '+' для пробела, в пути нужен %20. */
    private fun segment(value: String): String =
        URLEncoder.encode(value.trim(), "UTF-8").replace("+", "%20")

    /**
     * A missing id reads as 0 and missing strings read as "".
     */
    private fun JSONObject.toPanelUser() = PanelUser(
        id = optLong("id"),
        username = optString("username"),
        shortUuid = optString("shortUuid"),
        description = stringOrNull("description"),
        status = stringOrNull("status"),
        subscriptionUrl = stringOrNull("subscriptionUrl"),
    )

    private fun JSONObject.toProvisionedUser() = ProvisionedUser(
        username = optString("username"),
        shortUuid = optString("shortUuid"),
        subscriptionUrl = stringOrNull("subscriptionUrl"),
    )

    /** optString turns a JSON null into "null"; this keeps it null. */
    private fun JSONObject.stringOrNull(key: String): String? =
        if (isNull(key)) null else optString(key)

    private companion object {
        // Requested per page. The loop in listUsers relies on the returned count, not on this
        // value.
        const val PAGE_SIZE = 250
        // Must equal INVITE_MARKER in PanelCredentialsCodec, which treats exactly this description
        // as unclaimed.
        const val INVITE_MARKER = "INVITE"

        /** Срок действия нового профиля; продлевается в панели. */
        const val NEW_USER_TERM_DAYS = 30L

        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
