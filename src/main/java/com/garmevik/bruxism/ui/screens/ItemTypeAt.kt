/*
 * Turns a per-request content-type function into an index-based one; each index yields whatever
 * contentType returns for items[i].
 */
package com.garmevik.bruxism.ui.screens

import com.garmevik.bruxism.api.FriendClient

@Suppress("KotlinFunctionalExpressionConversion")
private class ItemTypeAt(
    private val contentType: Function1<FriendClient.FriendRequest, Void?>,
    private val items: List<FriendClient.FriendRequest>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items.get(i))
}
