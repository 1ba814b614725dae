/*
 * Toggles voice playback for a post and then copies VoicePlayer's current url and playing flag
 * into Compose state. A post with a blank voiceUrl makes the tap do nothing.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

import com.garmevik.bruxism.api.PigeonClient.Post
import com.garmevik.bruxism.api.VoicePlayer

internal class VoiceToggleAction(
    private val post: Post,
    private val playingUrl: MutableState<String?>,
    private val voicePlaying: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (post.voiceUrl.isNotBlank()) {
            VoicePlayer.toggle(post.voiceUrl)
            playingUrl.value = VoicePlayer.currentUrl
            voicePlaying.value = VoicePlayer.playing
        }
    }
}
