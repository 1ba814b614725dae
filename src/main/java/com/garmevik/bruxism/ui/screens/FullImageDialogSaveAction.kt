/*
 * Packages everything the full-image dialog's save action needs into a no-argument callable, so
 * the click can be passed on as a plain () -> Unit.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FullImageDialogSaveAction(
    private val legacyPermission: Boolean,
    private val context: Context,
    private val permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val url: String,
) : () -> Unit {
    /**
     * Each call forwards the values captured at construction to fullImageDialogOnSave unchanged,
     * so a different url or permission mode needs a new instance.
     */
    override fun invoke() {
        fullImageDialogOnSave(
            legacyPermission = legacyPermission,
            context = context,
            permLauncher = permLauncher,
            scope = scope,
            saving = saving,
            url = url,
        )
    }
}
