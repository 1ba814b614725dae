/*
 * Fills a lazy list with one tappable row per hour–minute pair, and writes the tapped pair back
 * into two shared mutable states. When invoked with a list scope, it emits one item per slot, and
 * each row hands its own time to a callback that sets the hour and minute states.
 */
package com.garmevik.bruxism.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class SleepRemindSlotsContent(
    private val slots: List<Pair<Int, Int>>,
    private val selHourState: MutableState<Int>,
    private val selMinuteState: MutableState<Int>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(listScope: LazyListScope) {
        // Items are addressed by position, so an empty slot list emits no rows.
        listScope.items(
            slots.size,
        ) { idx ->
            val (h, m) = slots[idx]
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

/** One numbered time slot; a tap picks its time. */
@Composable
private fun SleepRemindSlotCard(index: Int, hour: Int, minute: Int, onTimeChange: (Int, Int) -> Unit) {
    Text(
        "$index. " + String.format("%02d:%02d", hour, minute),
        modifier = Modifier.fillMaxWidth().clickable { onTimeChange(hour, minute) }.padding(12.dp),
    )
}
