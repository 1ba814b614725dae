/*
 * Returns a lazy-list item that labels the incoming-requests section with the current request
 * count, read from inReqs each composition.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.garmevik.bruxism.api.FriendClient

internal fun InRequestsHeader(
    inReqs: MutableState<List<FriendClient.FriendRequest>>,
): @Composable LazyItemScope.() -> Unit = {
            SectionLabel("收到的申请（${inReqs.value.size}）")
}
