/*
 * Signs out through AuthManager.logoutAndRevoke and then clears the session state so observers see
 * no user.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.AuthManager

internal suspend fun performLogout(
    context: Context,
    sessionState: MutableState<AuthManager.UserSession?>
) {
    AuthManager.logoutAndRevoke(context)
    // Reached only after logoutAndRevoke returns; if it throws, the session stays set.
    sessionState.value = null
}
