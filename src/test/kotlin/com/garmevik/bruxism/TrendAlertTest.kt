/*
 * Checks computeTrendAlert on newest-first histories: a rise in micro-movements gives DEGRADED, a
 * fall gives IMPROVED, and no change gives no alert.
 */
package com.garmevik.bruxism

import com.garmevik.bruxism.api.BruxismClient.AnalysisResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TrendAlertTest {
    /** 新→旧的历史，每夜的微动次数 */
    private fun history(vararg micros: Int) =
        micros.mapIndexed { i, m -> AnalysisResult(true, "j$i", micros = m, savedAt = 1_000L * (micros.size - i)) }

    @Test
    fun kindsFromHistory() {
        assertEquals(AlertKind.DEGRADED, computeTrendAlert(history(120, 100))!!.kind)
        assertEquals(AlertKind.IMPROVED, computeTrendAlert(history(80, 100))!!.kind)
        // 100 → 95 → 90 falls two nights running, so streak is 2 and the two newest counts are
        // compared.
        val streak = computeTrendAlert(history(90, 95, 100))!!
        assertEquals(listOf(AlertKind.IMPROVED, 2, 95, 90), listOf(streak.kind, streak.streak, streak.prevMicros, streak.curMicros))
        assertNull(computeTrendAlert(history(100, 100)))
    }
}
