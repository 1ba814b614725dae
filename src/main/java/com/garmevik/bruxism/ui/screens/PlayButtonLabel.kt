/*
 * Picks the play button's 14sp text from the downloading and playing flags.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class PlayButtonLabel(
    private val downloading: MutableState<Boolean>,
    private val playing: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The downloading flag wins, so if both flags are true the download label shows. Otherwise
        // the label is stop while playing and play when idle.
        val label =
            if (isDownloading(downloading)) "下载中…" else if (isPlaying(playing)) "⏹ 停止播放" else "▶ 播放"
        Text(label, fontSize = 14.sp)
    }
}
