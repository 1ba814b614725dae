/*
 * Closes the reason dialog, then asks the system for the RECORD_AUDIO permission through the given
 * launcher. The launcher's registered callback receives the Boolean result.
 */
package com.garmevik.bruxism.ui.screens

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class RequestRecordPermission(
    private val permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val showPermReasonDialog: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        setShowPermReasonDialog(showPermReasonDialog, false)
        permLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}
