/*
 * Effect result that unregisters the given change listener from the given SharedPreferences on
 * dispose, so the listener stops receiving preference changes after the effect ends.
 */
package com.garmevik.bruxism.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

internal class PigeonPrefsListenerDisposer(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
}
