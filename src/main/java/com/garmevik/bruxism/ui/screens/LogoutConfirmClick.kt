/*
 * Click handler for the logout confirmation: it starts performLogout in the given scope, closes
 * the dialog and shows a toast.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.AuthManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class LogoutConfirmClick(
    private val scope: CoroutineScope,
    private val context: Context,
    private val sessionState: MutableState<AuthManager.UserSession?>,
    private val showLogoutDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The launch returns at once, so the dialog closes and the toast appears before logout
        // finishes, whatever its outcome.
        scope.launch { performLogout(context, sessionState) }
        setShowLogoutDialog(showLogoutDialogState, false)
        Toast.makeText(context, "已退出登录", Toast.LENGTH_SHORT).show()
    }
}
