/*
 * Drives a single play/stop button: a click stops playback when the playing flag is set and
 * otherwise starts it. Starting passes along the selected sound, duration, download, auto-record,
 * session and permission-dialog state.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PlayButtonClick(
    private val playing: MutableState<Boolean>,
    private val context: Context,
    private val remainingSec: MutableState<Int>,
    private val downloading: MutableState<Boolean>,
    private val autoRecord: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val selected: MutableState<SoundOption>,
    private val durationMin: MutableState<Int>,
    private val playSession: MutableState<Int>,
    private val showPermModeDialog: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        if (isPlaying(playing)) {
            stopPlay(context, playing, remainingSec)
        } else {
            // Starting needs the coroutine scope and every shared state holder, while stopping
            // needs only the context, the playing flag and the remaining seconds.
            startPlay(
                context, playing, downloading, autoRecord, scope, selected, durationMin, remainingSec, playSession, showPermModeDialog,
            )
        }
    }
}
