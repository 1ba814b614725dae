package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garmevik.bruxism.api.PigeonClient

/**
 * Row content for each comment. The delete and report actions hand the tapped comment to the
 * caller's callbacks.
 */
internal class CommentItemContent(
        private val items: List<PigeonClient.Comment>,
        private val post:  PigeonClient.Post,
        private val onDeleteComment:        (PigeonClient.Comment) -> Unit,
        private val onReportComment:        (PigeonClient.Comment) -> Unit,
    ) {
        @Composable
        fun invoke(scope: LazyItemScope, index: Int) {
            val comment = items[index]
            // Each callback captures the comment at this index, not the index, so it keeps
            // pointing to this row's comment.
            CommentRow(
                comment         = comment,
                postOwnerUid    = post.uid,
                onDelete        = { onDeleteComment(comment) },
                onReport        = { onReportComment(comment) },
            )
        }
    }
