/*
 * Copies player callbacks into one clip row's Compose state by comparing the reported clip id with
 * this row's clip.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

internal class ClipRowListener(private val clipId: String, private val isActive: MutableState<Boolean>, private val playing: MutableState<Boolean>, private val progress: MutableState<Float>) : (String?, Boolean) -> Unit {
    override fun invoke(id: String?, playingNow: Boolean) {
        isActive.value = id == clipId
        playing.value = id == clipId && playingNow
        // Progress resets only when another clip, or no clip, becomes active.
        if (!isActive.value) progress.value = 0f
    }
}
