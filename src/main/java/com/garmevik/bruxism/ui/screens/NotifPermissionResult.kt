/*
 * Permission-request callback that takes the granted flag and ignores it.
 */
package com.garmevik.bruxism.ui.screens

// 通知權限請求的結果回呼
internal object NotifPermissionResult : (Boolean) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") granted: Boolean) {
        /* 結果不處理 */
    }
}
