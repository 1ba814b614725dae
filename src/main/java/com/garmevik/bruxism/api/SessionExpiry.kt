package com.garmevik.bruxism.api

import android.content.Context
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Interceptor

/**
 * 会话过期处理单例 —— 把"HTTP 401 → 自动登出 → 弹窗引导重新登陆"的语义集中起来。
 *
 * 工作方式：
 * - 挂载了 [interceptor] 的 OkHttpClient，命中后端的响应只要返回 401 就会被这里处理一次。
 * - 命中规则 [SessionExpiryRule] 决定：有用户 token？有匿名 token？还是没有 token？
 * - 按结果呼叫 [AuthManager.logout] 或 [AuthManager.clearAnonToken]，并通过
 *   [notice] StateFlow 广播事件，UI 订阅后弹窗。
 * - 同一会话内只弹一次（[notifiedThisRun]），关闭时 [notice] 重置为 null。
 *
 * interceptor 运行在 OkHttp 的线程上。
 */
object SessionExpiry {

    enum class Notice {
        EXPIRED,
        NEED_LOGIN,
    }

    private const val TAG = "GARMEVIK_Session"

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var notifiedThisRun: Boolean = false

    private val _notice = MutableStateFlow<Notice?>(null)
    val notice: StateFlow<Notice?> = _notice.asStateFlow()

    /** 缓存 ApplicationContext（仅首次生效）。 */
    internal fun remember(context: Context?) {
        if (context == null) return
        // The first non-null context is kept; later calls never replace it.
        if (appContext == null) appContext = context.applicationContext
    }

    /** 把这个挂到需要走登录/匿名 token 的 OkHttpClient 上。 */
    fun interceptor(): Interceptor = Interceptor { chain ->
        val request = chain.request()
        val response = chain.proceed(request)
        val url = request.url
        // Only 401s whose full URL starts with this API host are handled; other hosts pass through
        // untouched, and so does the WeChat log-in, whose 401 means "not bound yet" (wechatLogin).
        if (response.code == 401 && url.toString().startsWith(BackendConfig.BASE_URL) &&
            !url.encodedPath.endsWith("/api/auth/login/wechat")
        ) {
            val ctx = appContext
            // Until remember() has cached a context, a 401 is not acted on at all.
            if (ctx != null) onUnauthorized(ctx, url.encodedPath)
        }
        // The original response is always returned, so the caller still sees the 401 after logout
        // or clearing.
        response
    }

    /** 处理一次 401，返回执行的动作。 */
    fun onUnauthorized(context: Context, path: String): SessionExpiryRule.Action {
        val action = SessionExpiryRule.classify(
            status = 401,
            hasUserToken = AuthManager.isLoggedIn(context),
            hasAnonToken = AuthManager.hasAnonToken(context),
        )
        if (action == SessionExpiryRule.Action.NONE) return action

        Log.w(TAG, "HTTP 401 → $action（$path）")
        when (action) {
            SessionExpiryRule.Action.RELOGIN -> {
                AuthManager.logout(context)
                notify(Notice.EXPIRED)
            }
            // Clearing the anonymous token shows no notice.
            SessionExpiryRule.Action.CLEAR_ANON -> AuthManager.clearAnonToken(context)
            SessionExpiryRule.Action.NEED_LOGIN -> notify(Notice.NEED_LOGIN)
            SessionExpiryRule.Action.NONE -> Unit
        }
        return action
    }

    /** UI 关闭弹窗后调用，清除当前提示。 */
    fun dismiss() {
        // Does not reset notifiedThisRun, so after a dismiss later 401s stay silent until
        // onLoginSuccess().
        _notice.value = null
    }

    /** 用户重新登录后调用，下一次 401 才能再弹一次。 */
    fun onLoginSuccess() {
        notifiedThisRun = false
        _notice.value = null
    }

    private fun notify(notice: Notice) {
        // Only the first EXPIRED or NEED_LOGIN in a run is shown; later ones are dropped even if
        // their kind differs.
        if (notifiedThisRun) return
        notifiedThisRun = true
        _notice.value = notice
    }
}
