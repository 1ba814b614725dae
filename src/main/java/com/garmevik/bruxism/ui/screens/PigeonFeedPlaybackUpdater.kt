/*
 * Acts as a two-argument callback that records which voice URL is active and whether it is
 * playing.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

internal class PigeonFeedPlaybackUpdater(
    private val playingUrl: MutableState<String?>,
    private val voicePlaying: MutableState<Boolean>,
) : (String?, Boolean) -> Unit {
    override fun invoke(url: String?, playing: Boolean) {
        playingUrl.value = url
        voicePlaying.value = playing
    }
}
