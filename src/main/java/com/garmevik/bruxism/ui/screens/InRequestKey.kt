/*
 * Keys an incoming request as its id prefixed with "in-".
 */
package com.garmevik.bruxism.ui.screens

import com.garmevik.bruxism.api.FriendClient

internal val InRequestKey: (FriendClient.FriendRequest) -> String =
            { r: FriendClient.FriendRequest -> "in-${r.id}" }
