/*
 * Click handler that stores its option key as the selected policy.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

internal class PolicyOptionPick(
    private val key: String,
    private val selected: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        selected.value = key
    }
}
