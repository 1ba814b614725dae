/*
 * Copies each playback update into two states, the current URL and whether it is playing; for
 * example, (null, false) clears both.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

private class PigeonDetailVoiceListener(
    private val playingUrl: MutableState<String?>,
    private val voicePlaying: MutableState<Boolean>
) : Function2<String?, Boolean, Unit> {
    override fun invoke(url: String?, playing: Boolean) {
        playingUrl.value = url
        voicePlaying.value = playing
    }
}
