/*
 * Holds one night's chart label, an optional minute value and an after-midnight flag that defaults
 * to false.
 */
package com.garmevik.bruxism.ui.screens

internal data class SleepNightPoint(
    val label: String,
    val minutes: Float?,
    val afterMidnight: Boolean = false
)
