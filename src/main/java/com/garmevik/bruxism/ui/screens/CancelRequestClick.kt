/*
 * Records one friend request as the cancel target by writing it into shared Compose state.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.FriendClient

@Suppress("KotlinFunctionalExpressionConversion")
private class CancelRequestClick(
    private val request: FriendClient.FriendRequest,
    private val cancelTarget: MutableState<FriendClient.FriendRequest?>
) : () -> Unit {
    override fun invoke() {
      // This replaces any earlier target.
      cancelTarget.value = request
    }
}
