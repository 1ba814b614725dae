/*
 * Draws the outgoing-requests section label with the number of entries outReqs currently holds.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.FriendClient

internal class OutgoingRequestHeader(
    private val outReqs: MutableState<List<FriendClient.FriendRequest>>
) {
    @Composable
    operator fun invoke() {
        // Reading outReqs.value here makes the label recompose when the list changes.
        SectionLabel("我发出的申请（" + outReqs.value.size + "）")
    }
}
