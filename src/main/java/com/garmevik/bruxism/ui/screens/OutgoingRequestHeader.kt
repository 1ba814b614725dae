package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.garmevik.bruxism.api.FriendClient

@Suppress("KotlinFunctionalExpressionConversion")
private class OutgoingRequestHeader(
    private val outReqs: MutableState<List<FriendClient.FriendRequest>>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
      // Skips when the changed bits equal 16 and the composer allows skipping.
      if ((changed and 0x51) == 16 && composer.skipping) {
        composer.skipToGroupEnd()
      } else {
        if (isTraceInProgress()) {
          traceEventStart(2129779655, changed, -1, "com.garmevik.bruxism.ui.screens.FriendsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (FriendsScreen.kt:204)")
        }

        // Reading outReqs.value here makes the header recompose when the list is replaced. An
        // empty list shows a count of 0.
        SectionLabel("我发出的申请（" + outReqs.value.size + "）", composer, 0)
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      }
    }
}
