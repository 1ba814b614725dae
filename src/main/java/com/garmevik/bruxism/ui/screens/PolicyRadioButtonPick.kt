/*
 * Radio button click handler that writes its key into the selected policy state.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

internal class PolicyRadioButtonPick(
    private val key: String,
    private val selected: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        selected.value = key
    }
}
