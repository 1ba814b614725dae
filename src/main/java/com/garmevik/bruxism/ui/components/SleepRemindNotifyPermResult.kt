/*
 * One shared Boolean callback object that discards whatever it receives.
 */
package com.garmevik.bruxism.ui.components

/**
 * 通知权限请求的结果回调，结果不做处理。
 */
private object SleepRemindNotifyPermResult : Function1<Boolean, Unit> {
    override fun invoke(granted: Boolean) { /* no-op */ }
}
