/*
 * Closes the silent-permission dialog, then opens this app's system details settings page. The
 * page is addressed by a "package:" URI built from the context's package name.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.MutableState

internal class PermSilentOpenSettingsAction(
    private val showPermSilentDialog: MutableState<Boolean>,
    private val context: Context,
) : () -> Unit {

    override fun invoke() {
        // The dialog is hidden first, so it closes even if starting the activity throws.
        setShowPermSilentDialog(showPermSilentDialog, false)
        // Failure to open the settings screen is ignored.
        runCatching {
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.packageName),
                ),
            )
        }
    }
}
