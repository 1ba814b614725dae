/*
 * Renders two compact action icons whose clicks only set caller-owned flags to true; this class
 * never sets them back to false.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.garmevik.bruxism.ui.components.CompactActionIcon

internal class ActionIcons(
        private val showSearch: MutableState<Boolean>,
        private val showPolicy: MutableState<Boolean>
    ) {
        @Composable
        operator fun invoke() {
            // The add-friend icon sets showSearch; a click while it is already true changes
            // nothing.
            CompactActionIcon(
                icon = Icons.Default.PersonAdd,
                contentDescription = "添加牙友",
                onClick = { showSearch.value = true }
            )
            // The lock icon sets showPolicy in the same way.
            CompactActionIcon(
                icon = Icons.Default.Lock,
                contentDescription = "隐私设置",
                onClick = { showPolicy.value = true }
            )
        }
    }
