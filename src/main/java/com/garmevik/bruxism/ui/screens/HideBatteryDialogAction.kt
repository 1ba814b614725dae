package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Closes the battery dialog without opening settings, unlike OpenBatterySettingsAction.
 */
private class HideBatteryDialogAction(private val showBatteryDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showBatteryDialog.value = false
    }
}
