/*
 * Builds a list key by prefixing the request id with "out-", so id 42 gives "out-42".
 */
package com.garmevik.bruxism.ui.screens

import com.garmevik.bruxism.api.FriendClient

@Suppress("KotlinFunctionalExpressionConversion")
internal object OutgoingRequestKey : Function1<FriendClient.FriendRequest, Any> {
    override fun invoke(request: FriendClient.FriendRequest): Any = "out-" + request.id
}
