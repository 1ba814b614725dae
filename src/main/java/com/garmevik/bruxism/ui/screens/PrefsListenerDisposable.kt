/*
 * Cleanup object for a DisposableEffect: disposing it unregisters the stored SharedPreferences
 * listener, so callbacks stop once the effect leaves or restarts.
 */
package com.garmevik.bruxism.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class PrefsListenerDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
