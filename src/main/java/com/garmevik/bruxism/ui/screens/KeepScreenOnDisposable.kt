/*
 * Supplies the cleanup step that clears the keep-screen-on window flag when the owning effect is
 * disposed. A null activity or window makes dispose do nothing.
 */
package com.garmevik.bruxism.ui.screens

import android.app.Activity
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

// dispose 時清除螢幕常亮旗標；activity 與 window 皆以 safe-call 存取
class KeepScreenOnDisposable(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
