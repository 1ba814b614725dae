/*
 * Click handler that stores its fixed minutes value into the shared duration state.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

// 时长选择：设为所选分钟数
internal class DurationSetAction(
  private val minutes: Int,
  private val durationMin: MutableState<Int>
) : () -> Unit {
  override fun invoke() {
    setDurationMin(durationMin, minutes)
  }
}
