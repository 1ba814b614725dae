/*
 * Toggles auto recording from a click that carries no value. Unless playback is running, it reads
 * the current flag and asks onToggleAuto for the opposite.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

internal class AutoRecordToggle(
    private val playing: MutableState<Boolean>,
    private val autoRecord: MutableState<Boolean>,
    private val context: Context,
    private val showPermModeDialog: MutableState<Boolean>,
    private val showPermSilentDialog: MutableState<Boolean>,
    private val showPermReasonDialog: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        if (!isPlaying(playing)) {
            // The flag is read at click time, so a current true requests false.
            val cur = isAutoRecord(autoRecord)
            onToggleAuto(
                context,
                autoRecord,
                showPermModeDialog,
                showPermSilentDialog,
                showPermReasonDialog,
                !cur,
            )
        }
    }
}
