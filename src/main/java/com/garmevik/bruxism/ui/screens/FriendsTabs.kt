/*
 * Draws two tabs that share one index state: tab 0 is labelled with the friend count and tab 1
 * with the pending-request count. A click only writes the tab's index, so whatever reads tab
 * decides which content to show.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.garmevik.bruxism.api.FriendClient

internal class FriendsTabs(
        private val tab: MutableIntState,
        private val friends: MutableState<List<FriendClient.Friend>>,
        private val pending: MutableIntState
    ) {
        @Composable
        operator fun invoke() {
            // The count is the current list size, so the label updates when friends is given a new
            // list.
            Tab(
                selected = tab.intValue == 0,
                onClick = { tab.intValue = 0 },
                text = { Text("牙友 ${friends.value.size}", fontSize = 13.sp) }
            )
            // The count is hidden unless pending is positive: a value of 3 shows the number, while
            // 0 shows only the label.
            Tab(
                selected = tab.intValue == 1,
                onClick = { tab.intValue = 1 },
                text = {
                    Text(
                        if (pending.intValue > 0) "新的朋友 ${pending.intValue}" else "新的朋友",
                        fontSize = 13.sp
                    )
                }
            )
        }
    }
