/*
 * No-argument callback that passes the contact-QR flag and true to setShowContactQr.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowContactQrAction(
    private val showContactQr: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowContactQr(showContactQr, true)
    }
}
