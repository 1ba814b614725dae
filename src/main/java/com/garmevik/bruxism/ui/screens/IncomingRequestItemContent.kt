package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.garmevik.bruxism.api.FriendClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("KotlinFunctionalExpressionConversion")
private class IncomingRequestItemContent(
    private val items: List<FriendClient.FriendRequest>,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val client: FriendClient,
    private val context: Context,
    private val onChanged: () -> Unit,
    private val friends: MutableState<List<FriendClient.Friend>>,
    private val pending: MutableIntState,
    private val policy: MutableState<String>,
    private val inReqs: MutableState<List<FriendClient.FriendRequest>>,
    private val outReqs: MutableState<List<FriendClient.FriendRequest>>,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
        override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
          sourceInformation(composer, "C145@6530L22:LazyDsl.kt#428nma")
          // Mark the item scope and index as changed unless the caller already knows their state
          var dirty = changed
          // Bits 0xe describe itemScope: 4 means changed, 2 means unchanged. It is only compared
          // when the caller left these bits unset.
          if ((changed and 0xe) == 0) dirty = changed or if (composer.changed(itemScope)) 4 else 2

          // Bits 0x70 describe index: 32 means changed, 16 means unchanged.
          if ((changed and 0x70) == 0) dirty = dirty or if (composer.changed(index)) 32 else 16
          // Skips only when both itemScope and index are reported unchanged and the composer
          // allows skipping.
          if ((dirty and 0x2db) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
          } else {
            if (isTraceInProgress()) traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:144)")

            // Throws IndexOutOfBoundsException if index is outside items.
            val r = items.get(index)
            IncomingRequestRow(
              r,
              busy.value,
              {
                // Set before launching so the row is disabled at once. The finally block clears it
                // after success or failure.
                busy.value = true
                scope.launch {
                  try {
                    client.accept(r.id)
                    // If reload throws after accept succeeded, the error toast is shown and
                    // onChanged is not called.
                    reload(client, friends, pending, policy, inReqs, outReqs, error, loading)
                    onChanged()
                    // Falls back to a generic word when from or its label is null.
                    Toast.makeText(context, "已添加 ${r.from?.label ?: "好友"}", Toast.LENGTH_SHORT).show()
                  } catch (e: Exception) {
                    // A null exception message falls back to fixed text.
                    Toast.makeText(context, e.message ?: "操作失败", Toast.LENGTH_SHORT).show()
                  } finally {
                    busy.value = false
                  }
                }
              },
              {
                busy.value = true
                scope.launch {
                  try {
                    client.reject(r.id)
                    reload(client, friends, pending, policy, inReqs, outReqs, error, loading)
                    // Reject gives no success toast; only failures are shown.
                    onChanged()
                  } catch (e: Exception) {
                    Toast.makeText(context, e.message ?: "操作失败", Toast.LENGTH_SHORT).show()
                  } finally {
                    busy.value = false
                  }
                }
              },
              composer,
              0
            )
            if (isTraceInProgress()) traceEventEnd()
          }
        }
      }
