/*
 * Turns a list index into a key by applying the given key function to the friend request at that
 * index.
 */
package com.garmevik.bruxism.ui.screens

import com.garmevik.bruxism.api.FriendClient

@Suppress("KotlinFunctionalExpressionConversion")
private class InRequestKeyAt(
    private val key: Function1<FriendClient.FriendRequest, Any>,
    private val items: List<FriendClient.FriendRequest>
) : Function1<Int, Any> {
    /**
     * An index outside items makes List.get throw.
     */
    override fun invoke(i: Int): Any = key(items.get(i))
}
