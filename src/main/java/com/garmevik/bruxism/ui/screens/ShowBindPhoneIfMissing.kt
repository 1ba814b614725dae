/*
 * Callback that requests the bind-phone prompt only when the current session lacks a usable phone.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

import com.garmevik.bruxism.api.AuthManager

internal class ShowBindPhoneIfMissing(
    private val session: MutableState<AuthManager.UserSession?>,
    private val showBindPhone: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val current: AuthManager.UserSession? = currentSession(session)
        // A null session, a null phone or a blank phone such as " " all qualify.
        if (current?.phone.isNullOrBlank()) {
            setShowBindPhone(showBindPhone, true)
        }
    }
}
