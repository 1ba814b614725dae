package com.garmevik.bruxism.ui.screens

import com.garmevik.bruxism.api.PigeonClient

/** Item keys for pigeon posts. */
internal object PigeonFeedPostKey : (PigeonClient.Post) -> Any? {
    /**
     * Post ids must be unique within a list, since each id serves as an item key.
     */
    override fun invoke(post: PigeonClient.Post): Any? = post.id
}
