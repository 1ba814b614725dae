/*
 * Effect result whose dispose calls VoicePlayer.stop for the effect that returned it.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.garmevik.bruxism.api.VoicePlayer

internal class PigeonFeedStopDisposer : DisposableEffectResult {
    override fun dispose() { VoicePlayer.stop() }
}
