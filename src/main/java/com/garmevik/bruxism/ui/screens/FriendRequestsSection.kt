/*
 * Adds the friend request sections to a lazy list when invoked with its LazyListScope: first a
 * header and one row per incoming request, then a header and one row per outgoing request. Each
 * section, header included, is left out when its list is empty. Incoming rows get the shared
 * friend, request, policy, busy, error and loading states so their actions can update the screen.
 * Outgoing rows only record a cancel target.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garmevik.bruxism.api.FriendClient
import kotlinx.coroutines.CoroutineScope

// ── 好友申请区 ───────────────────────────────────────
internal class FriendRequestsSection(
    private val inReqs: MutableState<List<FriendClient.FriendRequest>>,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val client: FriendClient,
    private val context: Context,
    private val onChanged: () -> Unit,
    private val friends: MutableState<List<FriendClient.Friend>>,
    private val pending: MutableIntState,
    private val policy: MutableState<String>,
    private val outReqs: MutableState<List<FriendClient.FriendRequest>>,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val cancelTarget: MutableState<FriendClient.FriendRequest?>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        with(lazyColumn) {
            if (inReqs.value.isNotEmpty()) {
                item {
                    // The header is built from inReqs and then invoked with the item scope as its
                    // receiver.
                    InRequestsHeader(inReqs)(this)
                }
                // Keying rows with InRequestKey lets Compose keep each row's state with its
                // request when the list changes order or shrinks.
                items(
                  items = inReqs.value,
                  key = InRequestKey,
                  itemContent = { req ->
                    IncomingRequestItemContent(
                        req = req,
                        busy = busy,
                        scope = scope,
                        client = client,
                        context = context,
                        onChanged = onChanged,
                        friends = friends,
                        pending = pending,
                        policy = policy,
                        inReqs = inReqs,
                        outReqs = outReqs,
                        error = error,
                        loading = loading
                    )()
                }
                )
            }
            // The outgoing section is emitted after the incoming one, so it appears below it in
            // the list.
            if (outReqs.value.isNotEmpty()) {
                item {
                    OutgoingRequestHeader(outReqs)()
                }
                // Rows are keyed by OutgoingRequestKey. Each row remembers its cancel lambda per
                // cancelTarget and req, so the same lambda is reused across recompositions. A
                // click only stores req in cancelTarget, and the actual cancel is left to whatever
                // reads that state.
                items(
                  items = outReqs.value,
                  key = OutgoingRequestKey,
                  itemContent = { req ->
                    val onCancel: () -> Unit =
                        remember(cancelTarget, req) {
                            { cancelTarget.value = req }
                        }
                    OutgoingRequestRow(req = req, onCancel = onCancel)
                }
                )
            }
        }
    }
}
