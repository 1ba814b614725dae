/*
 * Renders the search button's content, which is a small progress spinner while searching and a
 * text label otherwise.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class FriendSearchButtonLabel(
    private val searching: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The state is read during composition, so a change to searching recomposes this label and
        // swaps its content.
        if (isFriendSearching(searching)) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        } else {
            Text("搜索")
        }
    }
}
