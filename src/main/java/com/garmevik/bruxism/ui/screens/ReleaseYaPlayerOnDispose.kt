/*
 * Releases the MediaPlayer held in the shared state when the enclosing disposable effect is
 * disposed; a null player is skipped.
 */
package com.garmevik.bruxism.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class ReleaseYaPlayerOnDispose(private val yaPlayer: MutableState<MediaPlayer?>) : DisposableEffectResult {
    override fun dispose() {
        // 页面离开时释放播放器资源
        yaPlayer.value?.release()
    }
}
