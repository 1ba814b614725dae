package com.garmevik.bruxism.ui.screens

import android.media.MediaRecorder

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class PigeonEditorScreenDisposer(
    private val recorderState: MutableState<MediaRecorder?>,
) : DisposableEffectResult {
    // Stops and releases any active recorder, ignoring failures from an idle recorder.
    override fun dispose() {
        readRecorder(recorderState)?.let { r ->
            try { r.stop() } catch (_: Exception) {}
            // release() runs even when stop() throws, so the recorder is freed whether or not it
            // was recording.
            try { r.release() } catch (_: Exception) {}
        }
    }
}
