package com.garmevik.bruxism.api

/**
 * 会话过期处理的纯函数决策器。
 *
 * 规则：
 * - 只对 HTTP 401 动作；其它状态码一律 NONE。
 * - 有用户 token → RELOGIN（调用方应清掉用户 token，并提示"登录已过期"）。
 * - 没用户 token 但有匿名 token → CLEAR_ANON（清掉本机的匿名 token）。
 * - 两个都没 → NEED_LOGIN。
 */
object SessionExpiryRule {

    enum class Action {
        NONE,
        RELOGIN,
        CLEAR_ANON,
        NEED_LOGIN,
    }

    /**
     * @param status HTTP 状态码
     * @param hasUserToken 本地是否还有登录态 token
     * @param hasAnonToken 本地是否还有匿名 token
     */
    fun classify(status: Int, hasUserToken: Boolean, hasAnonToken: Boolean): Action = when {
        // Order matters: the user token is checked before the anonymous one, so having both gives
        // RELOGIN.
        status != 401 -> Action.NONE
        hasUserToken -> Action.RELOGIN
        hasAnonToken -> Action.CLEAR_ANON
        else -> Action.NEED_LOGIN
    }
}
