/*
 * Draws the white icon inside the record button: a stop icon with a stop-recording description
 * while readRecording returns true, otherwise a microphone with a start-recording description.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class PigeonEditorScreenRecordIcon(
    private val recordingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The icon and its description come from the same readRecording check, so they always
        // switch together.
        Icon(
            if (readRecording(recordingState)) Icons.Filled.Stop else Icons.Filled.Mic,
            if (readRecording(recordingState)) "停止录音" else "开始录音",
            tint = Color.White,
        )
    }
}
