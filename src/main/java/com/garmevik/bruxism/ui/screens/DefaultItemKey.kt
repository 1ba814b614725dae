/*
 * Returns null for every friend request and computes no key from it.
 */
package com.garmevik.bruxism.ui.screens

import com.garmevik.bruxism.api.FriendClient

@Suppress("KotlinFunctionalExpressionConversion")
private object DefaultItemKey : Function1<FriendClient.FriendRequest, Void?> {
    override fun invoke(request: FriendClient.FriendRequest): Void? = null
}
