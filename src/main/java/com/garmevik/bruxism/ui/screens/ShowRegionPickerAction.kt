/*
 * No-argument callback that passes the region-picker flag and true to setShowRegionPicker.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowRegionPickerAction(
    private val showRegionPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowRegionPicker(showRegionPicker, true)
    }
}
