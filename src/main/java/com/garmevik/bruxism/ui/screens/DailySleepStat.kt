/*
 * Holds one immutable pair: an hours average and a night count.
 */
package com.garmevik.bruxism.ui.screens

internal data class DailySleepStat(
    val avgHours: Double,
    val nights: Int,
)
