package com.garmevik.bruxism.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

private class SleepRemindSlotsContent(
    private val slots: List<Pair<Int, Int>>,
    private val selHourState: MutableState<Int>,
    private val selMinuteState: MutableState<Int>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(p1: LazyListScope) {
        p1.items(
            slots.size,
        ) { idx ->
            val (h, m) = slots[idx]
            // Cards are numbered from 1. Every card writes the same shared hour and minute states,
            // so the last card edited sets the selection.
            SleepRemindSlotCard(
                index = idx + 1,
                hour = h,
                minute = m,
                onTimeChange = { newH, newM ->
                    selHourState.value = newH
                    selMinuteState.value = newM
                },
            )
        }
    }
}
