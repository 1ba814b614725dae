/*
 * Gives every friend request a null content type, so all items share one.
 */
package com.garmevik.bruxism.ui.screens

import com.garmevik.bruxism.api.FriendClient

@Suppress("KotlinFunctionalExpressionConversion")
private object DefaultContentType : Function1<FriendClient.FriendRequest, Void?> {
    override fun invoke(request: FriendClient.FriendRequest): Void? = null
}
