/*
 * Builds the entries of a post card's dropdown menu: an Add friend item and a Report item, each
 * shown only when its callback is non-null. Both items first call setPostCardMenuOpen with the
 * shared menuOpen state and false, then run their callback.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PostCardMenuContent(
    private val onAddFriend: (() -> Unit)?,
    private val menuOpen: MutableState<Boolean>,
    private val onReport: (() -> Unit)?,
) {
    @Composable
    fun ColumnScope.Content() {
        if (onAddFriend != null) {
            // Keyed on menuOpen and onAddFriend, so the click lambda keeps its identity across
            // recompositions and is rebuilt only when either changes.
            val onClick = remember(menuOpen, onAddFriend) {
                {
                    setPostCardMenuOpen(menuOpen, false)
                    onAddFriend()
                }
            }
            DropdownMenuItem(
                text = { Text("Add friend") },
                onClick = onClick,
                leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
            )
        }
        if (onReport != null) {
            // Same keyed remember as Add friend, giving Report a click handler that stays stable
            // until menuOpen or onReport changes.
            val onClick = remember(menuOpen, onReport) {
                {
                    setPostCardMenuOpen(menuOpen, false)
                    onReport()
                }
            }
            DropdownMenuItem(
                text = { Text("Report") },
                onClick = onClick,
                leadingIcon = { Icon(Icons.Default.Warning, contentDescription = null) },
            )
        }
    }
}
