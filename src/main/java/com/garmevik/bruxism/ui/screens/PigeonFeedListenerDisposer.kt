package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.garmevik.bruxism.api.VoicePlayer

/**
 * Clears the VoicePlayer listener on disposal so playback events stop reaching this screen.
 */
private class PigeonFeedListenerDisposer : DisposableEffectResult {
    override fun dispose() { VoicePlayer.setListener(null) }
}
