/*
 * Handles a change of the auto-record switch. While nothing is playing, it passes the new checked
 * value and the shared dialog states to onToggleAuto.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

internal class AutoRecordSwitchChange(
    private val playing: MutableState<Boolean>,
    private val context: Context,
    private val autoRecord: MutableState<Boolean>,
    private val showPermModeDialog: MutableState<Boolean>,
    private val showPermSilentDialog: MutableState<Boolean>,
    private val showPermReasonDialog: MutableState<Boolean>,
) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {
        // During playback the auto-record setting stays fixed, and the switch value is dropped.
        if (!isPlaying(playing)) {
            onToggleAuto(
                context,
                autoRecord,
                showPermModeDialog,
                showPermSilentDialog,
                showPermReasonDialog,
                checked,
            )
        }
    }
}
