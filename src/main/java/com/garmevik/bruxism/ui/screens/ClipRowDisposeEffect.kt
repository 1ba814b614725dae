/*
 * Runs when a clip row leaves composition: it detaches the row's player listener and stops
 * playback only if this row's clip is active.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.garmevik.bruxism.api.ClipPlayer

internal class ClipRowDisposeEffect(private val listener: (String?, Boolean) -> Unit, private val clipId: String) : DisposableEffectResult {
    override fun dispose() {
        ClipPlayer.removeListener(listener)
        if (ClipPlayer.isActive(clipId)) ClipPlayer.stop()
    }
}
