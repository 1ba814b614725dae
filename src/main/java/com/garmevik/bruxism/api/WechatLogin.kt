package com.garmevik.bruxism.api

import android.content.Context

/** 微信登录：后端 401 带 bind_ticket 时交由调用方进绑定流程，否则保存会话并视为登录成功。 */
internal suspend fun AuthManager.wechatLogin(
    code: String, deviceId: String, context: Context
): AuthManager.WechatLoginResult = wechatLogin(context, code, deviceId.ifBlank { getOrCreateDeviceId(context) })
