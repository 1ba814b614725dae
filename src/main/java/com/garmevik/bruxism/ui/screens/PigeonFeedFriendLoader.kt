/*
 * Binds a context and the two uid sets, so a caller can hold one object and call load to fill
 * them.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

internal class PigeonFeedFriendLoader(
    private val context: Context,
    private val friendUids: MutableState<Set<String>>,
    private val outgoingUids: MutableState<Set<String>>,
) {
    suspend fun load() {
        pigeonFeedLoadFriendState(
            context = context,
            friendUids = friendUids,
            outgoingUids = outgoingUids,
        )
    }
}
