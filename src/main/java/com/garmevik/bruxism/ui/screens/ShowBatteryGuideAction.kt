/*
 * Sets the showBatteryGuide flag to true whenever it is invoked as a no-argument function.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0

internal class ShowBatteryGuideAction(private val showBatteryGuide: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showBatteryGuide.value = true
    }
}
