/*
 * Maps each comment to its id, used as its item key.
 */
package com.garmevik.bruxism.ui.screens

import com.garmevik.bruxism.api.PigeonClient

internal object CommentKey : (PigeonClient.Comment) -> Any {
        override fun invoke(comment: PigeonClient.Comment): Any = comment.id
    }
