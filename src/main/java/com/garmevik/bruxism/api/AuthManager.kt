/*
 * Keeps two identities in one private SharedPreferences file: an anonymous token and uid obtained
 * by registering a persisted device id, and a logged-in user session obtained through phone code,
 * WeChat code, WeChat bind or phone bind calls. Each network method runs a blocking OkHttp call on
 * Dispatchers.IO through the shared client, catches exceptions inside, and reports failure through
 * its return value. On success the login-style calls pass the response JSON to persistUserSession,
 * which writes every profile key and notifies SessionExpiry. Authenticated requests get their
 * Bearer header from applyAuth, which prefers the login token over the anonymous one.
 */
package com.garmevik.bruxism.api

import android.content.Context
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 匿名身份 + 手机号/微信登录（联网调后端）。
 *
 * - 身份与登录态缓存在 SharedPreferences。
 */
object AuthManager {
    /**
     * Anonymous keys, user-session keys and the device id share this one file; logout removes only
     * user keys and clearAnonToken only the anonymous pair.
     */
    private const val PREFS = "bruxism_auth"
    private const val KEY_UID = "uid"
    private const val KEY_TOKEN = "token"
    /**
     * Neither logout nor clearAnonToken removes this key, so a later ensureRegistered posts the
     * same device_id again.
     */
    private const val KEY_DEVICE_ID = "device_id"

    // 登录态
    internal const val KEY_USER_TOKEN = "user_token"
    /**
     * getUserSession needs this key present and a non-blank user token; isLoggedIn checks only the
     * token.
     */
    private const val KEY_USER_UID = "user_uid"
    private const val KEY_USER_PHONE = "user_phone"
    private const val KEY_USER_NICKNAME = "user_nickname"
    private const val KEY_USER_AVATAR = "user_avatar"            // 后端 avatar_key，空字符串表示未上传
    /**
     * Both writers, persistUserSession and updateLocalProfile, set this flag to
     * avatarKey.isNotBlank() in the same edit, so flag and key stay in step.
     */
    private const val KEY_USER_AVATAR_SET = "user_avatar_set"    // 本地标记：头像是否已设置
    private const val KEY_USER_GENDER = "user_gender"
    private const val KEY_USER_REGION = "user_region"

    /**
     * Used as the media type for every request body built in this object, including the literal
     * "{}" bodies.
     */
    internal val JSON = "application/json; charset=utf-8".toMediaType()

    // OkHttp 全局客户端
    internal val client = OkHttpClient.Builder()
        .connectTimeout(30L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .writeTimeout(30L, TimeUnit.SECONDS)
        // 登录失效统一交给 SessionExpiry 的拦截器处理
        .addInterceptor(SessionExpiry.interceptor())
        .build()

    /**
     * Every read and write in this object goes through here, so SessionExpiry receives a Context
     * before any request that uses stored tokens is built.
     */
    fun prefs(context: Context) = run {
        // 每次访问本地存储前先把 Context 交给 SessionExpiry，供其在拦截到登录失效时清登录态
        SessionExpiry.remember(context)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    // 匿名身份缓存（读本地，无网）
    private fun getAnonToken(context: Context): String? =
        prefs(context).getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }

    /**
     * A stored blank token counts as absent, because getAnonToken filters it out with takeIf.
     */
    fun hasAnonToken(context: Context): Boolean = getAnonToken(context) != null

    /** 清除匿名身份（token 与 uid） */
    fun clearAnonToken(context: Context) {
        // Removing the token makes the next ensureRegistered call the server again; the device id
        // stays, so registration reuses it.
        prefs(context).edit().remove(KEY_TOKEN).remove(KEY_UID).apply()
    }

    /**
     * A blank uid, which ensureRegistered can store when the server omits uid, reads back as null
     * here.
     */
    private fun getAnonUid(context: Context): String? =
        prefs(context).getString(KEY_UID, null)?.takeIf { it.isNotBlank() }

    /** 稳定的设备标识："android-" + 12 位随机十六进制，首次生成后本地持久。 */
    internal fun getOrCreateDeviceId(context: Context): String {
        // A stored blank value is treated as missing and replaced by a fresh id.
        val p = prefs(context)
        val existing = p.getString(KEY_DEVICE_ID, null)
        if (!existing.isNullOrBlank()) return existing
        // The UUID string has 32 hex digits once its dashes are removed and the first 12 are kept,
        // so every generated id is 20 characters long.
        val did = "android-" + UUID.randomUUID().toString().replace("-", "").take(12)
        // apply writes to disk asynchronously, but the in-memory prefs already hold the value, so
        // a second call returns the same id.
        p.edit().putString(KEY_DEVICE_ID, did).apply()
        return did
    }

    /**
     * 若当前没有匿名 token，自动用设备 id 向服务端注册一个匿名账户。
     * 成功返回 true，失败（网络不可达等）返回 false。调用方应在后台协程调用。
     */
    suspend fun ensureRegistered(context: Context): Boolean = withContext(Dispatchers.IO) {
        // Only the anonymous token matters here; a logged-in user without one still triggers
        // registration.
        if (getAnonToken(context) != null) return@withContext true
        try {
            val deviceId = getOrCreateDeviceId(context)
            val body = JSONObject().put("device_id", deviceId).toString()
                .toRequestBody(JSON)
            val request = Request.Builder()
                .url("${BackendConfig.BASE_URL}/auth/register")
                .post(body)
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext false
                // A missing body becomes an empty object, so token is blank and the call returns
                // false; a non-JSON body throws and lands in the catch.
                val json = JSONObject(response.body?.string() ?: "{}")
                val token = json.optString("token", "")
                val uid = json.optString("uid", "")
                // A blank token is rejected, but a blank uid is still stored alongside a valid
                // token.
                if (token.isBlank()) return@withContext false
                prefs(context).edit()
                    .putString(KEY_TOKEN, token)
                    .putString(KEY_UID, uid)
                    .apply()
                true
            }
        } catch (e: Exception) {
            // Any exception, including malformed JSON and timeouts from the 30-second client
            // limits, yields false rather than propagating.
            false
        }
    }

    /**
     * A blank stored token counts as logged out, the same state persistUserSession leaves when a
     * response lacks token.
     */
    fun isLoggedIn(context: Context): Boolean =
        !prefs(context).getString(KEY_USER_TOKEN, null).isNullOrBlank()

    /**
     * 读取已登录用户信息；未登录（无 uid 或 token）时返回 null。
     */
    fun getUserSession(context: Context): UserSession? {
        val p = prefs(context)
        // Only a missing uid key returns null; a stored empty uid passes and yields a session with
        // uid "".
        val uid = p.getString(KEY_USER_UID, null) ?: return null
        val token = p.getString(KEY_USER_TOKEN, null)
        if (token.isNullOrBlank()) return null
        // Missing optional fields read as empty strings, and hasAvatar comes from the stored flag
        // rather than being recomputed from avatarKey.
        return UserSession(
            uid = uid,
            phone = p.getString(KEY_USER_PHONE, "") ?: "",
            nickname = p.getString(KEY_USER_NICKNAME, "") ?: "",
            avatarKey = p.getString(KEY_USER_AVATAR, "") ?: "",
            hasAvatar = p.getBoolean(KEY_USER_AVATAR_SET, false),
            gender = p.getString(KEY_USER_GENDER, "") ?: "",
            region = p.getString(KEY_USER_REGION, "") ?: "",
        )
    }

    /**
     * Returned by login and wechatBind; session is set only when success is true, and isNew and
     * movedRecordings default to false and 0 when the server omits them.
     */
    data class LoginResult(
        val success: Boolean,
        val error: String? = null,
        val isNew: Boolean = false,
        val movedRecordings: Int = 0,
        val session: UserSession? = null
    )

    /**
     * Sends an unauthenticated GET; true only for a 2xx reply, while 404, every other status and
     * any exception all give false.
     */
    suspend fun warmupContainer(): Boolean = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url("${BackendConfig.BASE_URL}/api/warmup")
                .get().build()
            client.newCall(req).execute().use { resp ->
                when {
                    resp.isSuccessful -> true
                    resp.code == 404 -> false
                    else -> false
                }
            }
        } catch (_: Exception) {
            false
        }
    }

    /** 发送验证码。成功返回 null；失败返回错误文案。 */
    suspend fun sendSmsCode(context: Context, phone: String): String? =
        withContext(Dispatchers.IO) {
            try {
                // No Authorization header is attached to this request.
                val body = JSONObject().apply { put("phone", phone) }.toString()
                val req = Request.Builder()
                    .url("${BackendConfig.BASE_URL}/api/auth/sms/send")
                    .post(body.toRequestBody(JSON)).build()
                client.newCall(req).execute().use { resp ->
                    val raw = resp.body?.string().orEmpty()
                    // Error text comes from the server's detail when present, otherwise the
                    // fallback carrying the status, e.g. a 429 with an empty body gives the
                    // message ending in (429).
                    if (resp.isSuccessful) null
                    else extractDetail(raw) ?: "发送失败（${resp.code}）"
                }
            } catch (e: Exception) {
                "网络异常，请稍后重试"
            }
        }

    /**
     * 校验验证码登录/注册。携带当前 token 请求；成功后写入登录态与用户资料。
     */
    suspend fun login(context: Context, phone: String, code: String): LoginResult =
        withContext(Dispatchers.IO) {
            try {
                val body = JSONObject().apply {
                    put("phone", phone)
                    put("code", code)
                }.toString()
                // applyAuth attaches the login token if stored, otherwise the anonymous token;
                // with neither the request is sent without a header.
                val req = Request.Builder()
                    .url("${BackendConfig.BASE_URL}/api/auth/login/phone")
                    // 带当前 token（Bearer）
                    .apply { applyAuth(this, context) }
                    .post(body.toRequestBody(JSON)).build()
                client.newCall(req).execute().use { resp ->
                    val raw = resp.body?.string().orEmpty()
                    // A non-2xx reply returns before anything is written, so the previous local
                    // state is untouched.
                    if (!resp.isSuccessful) {
                        return@withContext LoginResult(
                            success = false,
                            error = extractDetail(raw) ?: "登录失败（${resp.code}）"
                        )
                    }
                    // A 2xx body that is not JSON throws here and is reported as the generic
                    // network error.
                    val json = JSONObject(raw)
                    // The phone typed by the user is stored when the response has no phone field.
                    val session = persistUserSession(context, json, phoneFallback = phone)
                    LoginResult(
                        success = true,
                        isNew = json.optBoolean("is_new"),
                        movedRecordings = json.optInt("moved_recordings"),
                        session = session
                    )
                }
            } catch (e: Exception) {
                LoginResult(success = false, error = "网络异常，请稍后重试")
            }
        }

    /** 把登录成功响应 JSON 写入本地登录态，供 UI 立即读取完整信息。 */
    internal fun persistUserSession(
        context: Context,
        json: JSONObject,
        phoneFallback: String = ""
    ): UserSession {
        // A response without token stores an empty string, which isLoggedIn and getToken then
        // treat as not logged in.
        val token = json.optString("token", "")
        val uid = json.optString("uid", "")
        val nickname = json.optString("nickname", "")
        val avatarKey = json.optString("avatar_url", "")  // 字段名为 avatar_url，存作 avatarKey
        val gender = json.optString("gender", "")
        val region = json.optString("region", "")
        // 响应不带 phone 字段时回退到调用方传的 phone
        val phone = json.optString("phone", phoneFallback)
        // Example: avatar_url "" gives hasAvatar false and avatarUrl "", while any non-blank value
        // gives true.
        val hasAvatar = avatarKey.isNotBlank()
        val session = UserSession(uid, phone, nickname, avatarKey, hasAvatar, gender, region)
        // Every user key is overwritten in one edit, so fields from a previously logged-in account
        // cannot survive into the new session.
        prefs(context).edit()
            .putString(KEY_USER_TOKEN, token)
            .putString(KEY_USER_UID, uid)
            .putString(KEY_USER_PHONE, session.phone)
            .putString(KEY_USER_NICKNAME, nickname)
            .putString(KEY_USER_AVATAR, avatarKey)
            .putBoolean(KEY_USER_AVATAR_SET, avatarKey.isNotBlank())
            .putString(KEY_USER_GENDER, gender)
            .putString(KEY_USER_REGION, region)
            .apply()
        // 登录成功后通知 SessionExpiry
        SessionExpiry.onLoginSuccess()
        // The returned session matches what getUserSession would read back, so callers can use it
        // without re-reading prefs.
        return session
    }

    /**
     * 微信登录（拿到 code 后调用）。
     * - 401：微信未绑定，返回 needBind=true + bind_ticket，供界面弹"绑定手机号"。
     * - 200 含 token：登录成功，写入登录态。
     */
    suspend fun wechatLogin(context: Context, code: String, deviceId: String = ""): WechatLoginResult =
        withContext(Dispatchers.IO) {
            try {
                val body = JSONObject().apply {
                    put("code", code)
                    // device_id is sent only when the caller supplies a non-blank value; nothing
                    // here generates one.
                    if (deviceId.isNotBlank()) put("device_id", deviceId)
                }.toString()
                val req = Request.Builder()
                    .url("${BackendConfig.BASE_URL}/api/auth/login/wechat")
                    .apply { applyAuth(this, context) }
                    .post(body.toRequestBody(JSON)).build()
                client.newCall(req).execute().use { resp ->
                    val raw = resp.body?.string().orEmpty()
                    // 401 is tested before isSuccessful because here it means an unbound WeChat
                    // account; a non-JSON 401 body yields an empty bindTicket and wxNickname.
                    if (resp.code == 401) {
                        // 微信未绑定，界面接 bind_ticket 弹绑定页
                        val json = try { JSONObject(raw) } catch (_: Exception) { JSONObject() }
                        WechatLoginResult(
                            success = false,
                            needBind = true,
                            error = "wx_not_bound",
                            bindTicket = json.optString("bind_ticket", ""),
                            wxNickname = json.optString("wx_nickname", "")
                        )
                    } else if (!resp.isSuccessful) {
                        // Unlike the other calls there is no fallback text, so error is null when
                        // the body is blank or lacks detail.
                        WechatLoginResult(
                            success = false,
                            error = extractDetail(raw)
                        )
                    } else {
                        val json = JSONObject(raw)
                        // On success the local session is replaced exactly as for phone login.
                        val session = persistUserSession(context, json)
                        WechatLoginResult(
                            success = true,
                            isNew = json.optBoolean("is_new"),
                            movedRecordings = json.optInt("moved_recordings"),
                            session = session
                        )
                    }
                }
            } catch (e: Exception) {
                WechatLoginResult(success = false, error = "网络异常，请稍后重试")
            }
        }

    /**
     * 手机号验证码 + bind_ticket 一步绑定微信。
     */
    suspend fun wechatBind(
        context: Context,
        bindTicket: String,
        phone: String,
        code: String,
        deviceId: String = ""
    ): LoginResult = withContext(Dispatchers.IO) {
        // Success writes the session the same way login does, with the entered phone as fallback.
        try {
            val body = JSONObject().apply {
                put("bind_ticket", bindTicket)
                put("phone", phone)
                put("code", code)
                if (deviceId.isNotBlank()) put("device_id", deviceId)
            }.toString()
            val req = Request.Builder()
                .url("${BackendConfig.BASE_URL}/api/auth/wechat/bind")
                .apply { applyAuth(this, context) }
                .post(body.toRequestBody(JSON)).build()
            client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    LoginResult(
                        success = false,
                        error = extractDetail(raw) ?: "绑定失败（${resp.code}）"
                    )
                } else {
                    // optBoolean and optInt give false and 0 when is_new or moved_recordings are
                    // absent.
                    val json = JSONObject(raw)
                    val session = persistUserSession(context, json, phoneFallback = phone)
                    LoginResult(
                        success = true,
                        isNew = json.optBoolean("is_new"),
                        movedRecordings = json.optInt("moved_recordings"),
                        session = session
                    )
                }
            }
        } catch (e: Exception) {
            LoginResult(success = false, error = "网络异常，请稍后重试")
        }
    }

    /** 解绑微信（需已登录）。成功返回 null；失败返回错误文案。 */
    suspend fun wechatUnbind(context: Context): String? = withContext(Dispatchers.IO) {
        // Posts an empty JSON object; the only input is the Authorization header from applyAuth.
        try {
            val req = Request.Builder()
                .url("${BackendConfig.BASE_URL}/api/auth/wechat/unbind")
                .apply { applyAuth(this, context) }
                .post("{}".toRequestBody(JSON)).build()
            client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                // The else branch is the whole elvis expression, so success returns null and
                // failure returns detail or the fallback with the status.
                if (resp.isSuccessful) null else extractDetail(raw) ?: "解绑失败（${resp.code}）"
            }
        } catch (e: Exception) {
            "网络异常，请稍后重试"
        }
    }

    /** 查询当前用户是否已绑定微信。返回 (bound, openidMasked)。 */
    suspend fun wechatStatus(context: Context): Pair<Boolean, String> =
        withContext(Dispatchers.IO) {
            try {
                val req = Request.Builder()
                    .url("${BackendConfig.BASE_URL}/api/auth/wechat/status")
                    .apply { applyAuth(this, context) }
                    .post("{}".toRequestBody(JSON)).build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext Pair(false, "")
                    val json = JSONObject(resp.body?.string().orEmpty())
                    Pair(json.optBoolean("bound", false), json.optString("wx_openid_masked", ""))
                }
            } catch (_: Exception) {
                Pair(false, "")
            }
        }

    /**
     * 绑定/切换手机号（需已登录）。
     * - merge=false：若该号已被他人占用 → success=false, phoneTaken=true（界面弹确认）。
     * - merge=true：用户确认后合并账号。
     * 成功返回新 UserSession + merged 标记，并写入本地登录态。
     */
    suspend fun bindPhone(
        context: Context,
        phone: String,
        code: String,
        merge: Boolean = false,
    ): BindPhoneResult = withContext(Dispatchers.IO) {
        // merge is always sent, false by default, so the first attempt never merges.
        try {
            val body = JSONObject().apply {
                put("phone", phone); put("code", code); put("merge", merge)
            }.toString()
            val req = Request.Builder()
                .url("${BackendConfig.BASE_URL}/api/auth/bind/phone")
                .apply { applyAuth(this, context) }
                .post(body.toRequestBody(JSON)).build()
            client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // 详情串（含 phone_taken 标记）放 error，界面据此弹确认；解析失败按空处理
                    val detail = try { JSONObject(raw).optString("detail", "") } catch (_: Exception) { "" }
                    return@withContext BindPhoneResult(
                        success = false,
                        error = detail.ifBlank { "绑定失败（${resp.code}）" },
                        phoneTaken = detail.contains("phone_taken"),
                    )
                }
                val json = JSONObject(raw)
                val session = persistUserSession(context, json, phoneFallback = phone)
                // merged defaults to false when the server omits it.
                BindPhoneResult(success = true, merged = json.optBoolean("merged", false), session = session)
            }
        } catch (e: Exception) {
            BindPhoneResult(success = false, error = "网络异常，请稍后重试")
        }
    }

    /**
     * Returned by bindPhone; session is set only on success, and phoneTaken only on a failed
     * reply.
     */
    data class BindPhoneResult(
        val success: Boolean,
        val error: String? = null,
        /** 该号已被他人占用，需用户确认后带 merge 重试 */
        val phoneTaken: Boolean = false,
        val merged: Boolean = false,
        val session: UserSession? = null,
    )

    /**
     * needBind is true only for the 401 branch of wechatLogin, and bindTicket and wxNickname are
     * filled only there.
     */
    data class WechatLoginResult(
        val success: Boolean,
        val needBind: Boolean = false,
        val bindTicket: String = "",
        val wxNickname: String = "",
        val error: String? = null,
        val isNew: Boolean = false,
        val movedRecordings: Int = 0,
        val session: UserSession? = null
    )

    /**
     * avatarUrl is built from uid rather than avatarKey, so it changes only with the hasAvatar
     * flag.
     */
    data class UserSession(
        val uid: String,
        val phone: String,
        val nickname: String,
        val avatarKey: String,
        val hasAvatar: Boolean,
        val gender: String = "",
        val region: String = "",
    ) {
        /** 头像显示 URL；未设置头像时为空串。 */
        val avatarUrl: String
            get() = if (hasAvatar) "${BackendConfig.BASE_URL}/avatar/$uid" else ""
    }

    /** 退出登录：已登录时尽力通知后端作废 token，然后清本地登录态。 */
    suspend fun logoutAndRevoke(context: Context) {
        // The revoke request is sent only when a login token exists; any exception is swallowed so
        // local logout still runs.
        if (isLoggedIn(context)) {
            try {
                withContext(Dispatchers.IO) {
                    val req = Request.Builder().url("${BackendConfig.BASE_URL}/api/auth/revoke")
                        .apply { applyAuth(this, context) }.post("{}".toRequestBody(JSON)).build()
                    // The response is closed without reading it, and its status is ignored.
                    client.newCall(req).execute().use { }
                }
            } catch (_: Exception) { /* 失败也照常清本地 */ }
        }
        // Runs whether or not the revoke call succeeded or was attempted.
        logout(context)
    }

    /** 本地更新昵称/头像/性别/地区；传 null 的字段保持不变 */
    fun updateLocalProfile(
        context: Context,
        nickname: String?,
        avatarKey: String?,
        gender: String? = null,
        region: String? = null,
    ) {
        // All changes go into one editor and are committed by a single apply.
        val edit = prefs(context).edit()
        nickname?.let { edit.putString(KEY_USER_NICKNAME, it) }
        // An empty avatarKey clears the avatar flag, so avatarUrl becomes "" on the next
        // getUserSession.
        avatarKey?.let { edit.putString(KEY_USER_AVATAR, it).putBoolean(KEY_USER_AVATAR_SET, it.isNotBlank()) }
        gender?.let { edit.putString(KEY_USER_GENDER, it) }
        region?.let { edit.putString(KEY_USER_REGION, it) }
        edit.apply()
    }

    /** 退出登录（仅清本地登录态；匿名 uid/token 保留）。 */
    fun logout(context: Context) {
        // After removal getToken and getUid fall back to the anonymous identity, and the device id
        // is kept.
        prefs(context).edit()
            .remove(KEY_USER_TOKEN).remove(KEY_USER_UID).remove(KEY_USER_PHONE)
            .remove(KEY_USER_NICKNAME).remove(KEY_USER_AVATAR).remove(KEY_USER_AVATAR_SET)
            .apply()
    }

    /** 取 Bearer token：优先登录 token，否则匿名 token。未登录且无匿名 token 返回 null。*/
    fun getToken(context: Context): String? {
        val p = prefs(context)
        // A blank login token falls through to the anonymous token instead of being returned.
        p.getString(KEY_USER_TOKEN, null)?.takeIf { it.isNotBlank() }?.let { return it }
        return getAnonToken(context)
    }

    /** 当前身份 uid。登录优先，否则匿名。*/
    fun getUid(context: Context): String? {
        val p = prefs(context)
        // Mirrors getToken: a blank user uid falls back to the anonymous uid, which may be null.
        p.getString(KEY_USER_UID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        return getAnonUid(context)
    }

    /** 有 token 时给请求加 Authorization: Bearer <token>。*/
    fun applyAuth(builder: Request.Builder, context: Context?) {
        // A null context or no stored token leaves the builder without an Authorization header.
        val t = context?.let { getToken(it) }
        if (!t.isNullOrBlank()) builder.header("Authorization", "Bearer $t")
    }

    /**
     * Returns null for a blank body or JSON without a non-blank detail; a non-JSON body, e.g. an
     * HTML error page, gives its first 200 characters.
     */
    internal fun extractDetail(raw: String): String? {
        if (raw.isBlank()) return null
        return try {
            JSONObject(raw).optString("detail", "").ifBlank { null }
        } catch (e: Exception) {
            raw.take(200)
        }
    }
}
