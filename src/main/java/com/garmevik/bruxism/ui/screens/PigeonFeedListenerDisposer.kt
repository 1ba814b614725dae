/*
 * Effect result that sets the shared VoicePlayer.listener to null when the effect is disposed.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.garmevik.bruxism.api.VoicePlayer

internal class PigeonFeedListenerDisposer : DisposableEffectResult {
    override fun dispose() { VoicePlayer.listener = null }
}
