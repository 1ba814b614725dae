/*
 * Hides the contact QR view, when invoked as a callback, by clearing its shared visibility flag.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

internal class HideContactQrAction(
    private val showContactQr: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showContactQr.value = false
    }
}
