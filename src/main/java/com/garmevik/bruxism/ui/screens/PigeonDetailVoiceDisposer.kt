/*
 * When the effect is disposed, detaches the shared VoicePlayer listener and stops playback.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.garmevik.bruxism.api.VoicePlayer

class PigeonDetailVoiceDisposer : DisposableEffectResult {
    override fun dispose() {
        VoicePlayer.listener = null
        VoicePlayer.stop()
    }
}
