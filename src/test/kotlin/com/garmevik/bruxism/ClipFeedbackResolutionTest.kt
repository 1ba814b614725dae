/*
 * Checks the precedence in ClipFeedbackResolution.resolveLayered: current feedback first, then
 * sibling feedback, then marks.
 */
package com.garmevik.bruxism

import org.junit.Assert.assertEquals
import org.junit.Test

class ClipFeedbackResolutionTest {
    @Test
    fun currentThenSiblingThenMarks() {
        val clips = listOf(Clip(1, 10.0), Clip(2, 20.0), Clip(3, 30.0), Clip(4, 40.0))
        // 同一录音的另一次分析：rank 不同，按起始秒对上本次的 rank 1、2
        val sibling = SiblingFeedback(mapOf(7 to "missed", 8 to "ok"), listOf(Clip(7, 10.4), Clip(8, 20.5)))
        // Rank 1 keeps its own verdict over the sibling's "missed", and rank 2 takes the sibling's
        // "ok" over the 19.8 s mark. Rank 3 takes the mark at 30.9 s, and rank 4 gets nothing.
        val marks = listOf(Mark(19.8, 3, "false_positive"), Mark(30.9, 2, "false_positive"))
        val resolved = ClipFeedbackResolution.resolveLayered(mapOf(1 to "false_positive"), listOf(sibling), marks, clips)
        assertEquals(mapOf(1 to "false_positive", 2 to "ok", 3 to "false_positive"), resolved)
    }
}
