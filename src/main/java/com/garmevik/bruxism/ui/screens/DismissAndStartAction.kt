/*
 * Handles confirming the permission dialog by closing it and then starting playback. Every piece
 * of screen state arrives as a MutableState holder, so this handler writes the same state the UI
 * reads.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// 权限弹窗 → 关闭并开始播放
internal class DismissAndStartAction(
  private val showPermModeDialog: MutableState<Boolean>,
  private val autoRecord: MutableState<Boolean>,
  private val scope: CoroutineScope,
  private val selected: MutableState<SoundOption>,
  private val downloading: MutableState<Boolean>,
  private val context: Context,
  private val durationMin: MutableState<Int>,
  private val remainingSec: MutableState<Int>,
  private val playSession: MutableState<Int>,
  private val playing: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    setShowPermModeDialog(showPermModeDialog, false)
    // The auto-record flag is read through isAutoRecord on each invoke, so the value at click time
    // is what doStart gets.
    doStart(scope, selected, downloading, context, durationMin, remainingSec, playSession, playing, isAutoRecord(autoRecord))
  }
}
