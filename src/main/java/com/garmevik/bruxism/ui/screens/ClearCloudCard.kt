/*
 * Draws a full-width, error-coloured button that only sets showClearDialog, so clearing cloud
 * recordings first needs confirmation in a dialog. While state reports isClearingCloud, the button
 * is disabled and shows a small spinner and a busy label instead of the delete icon and its label.
 * The invoke operator is an extension on ColumnScope, so it can only be called inside a Column's
 * content.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garmevik.bruxism.AppState

private class ClearCloudCard(
    private val showClearDialog: MutableState<Boolean>,
    private val state: State<AppState>,
) {

    @Composable
    operator fun ColumnScope.invoke() {
        Column(modifier = Modifier.padding(16.dp)) {
            Button(
                onClick = { showClearDialog.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.value.isClearingCloud,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error
                )
            ) {
                // Because this reads state.value, the content recomposes when the flag flips and
                // swaps between the two layouts.
                if (state.value.isClearingCloud) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = MaterialTheme.colorScheme.onError,
                        strokeWidth = 2.dp
                    )
                    // The same 8dp gap follows the leading graphic in both branches, so the text
                    // stays in place when they swap.
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("清除中...")
                } else {
                    Icon(Icons.Default.Delete, null)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("清除云端录音")
                }
            }
        }
    }

}
