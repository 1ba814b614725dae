/*
 * Runs a manual update check on a coroutine, but only when no check or download is already in
 * progress. Afterwards it either shows a short toast or raises the flag that shows the update
 * dialog.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garmevik.bruxism.AppState
import com.garmevik.bruxism.BruxismViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CheckUpdateAction(
    private val scope: CoroutineScope,
    private val state: State<AppState>,
    private val manualChecking: MutableState<Boolean>,
    private val viewModel: BruxismViewModel,
    private val context: Context,
    private val showUpdateDialog: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
            // All three flags must be false, so a tap during an automatic check, a download or an
            // earlier manual check does nothing.
            if (!state.value.updateChecking && !state.value.updateDownloading && !manualChecking.value) {
                scope.launch {
                    manualChecking.value = true
                    val info = viewModel.checkForUpdate()
                    manualChecking.value = false
                    // A null result means there is no newer version. Any other result sets the
                    // dialog flag.
                    if (info == null) {
                        Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show()
                    } else {
                        showUpdateDialog.value = true
                    }
                }
            }
    }

}
