package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.PigeonClient

/**
 * Row content for each comment. The delete and report actions write the tapped comment into state
 * owned by the caller.
 */
internal class CommentItemContent(
        private val items: List<PigeonClient.Comment>,
        private val post:  PigeonClient.Post,
        private val deleteCommentTarget:    MutableState<PigeonClient.Comment?>,
        private val reportComment:          MutableState<PigeonClient.Comment?>,
    ) {
        @Composable
        fun invoke(scope: LazyItemScope, index: Int) {
            val comment = items[index]
            // Each callback captures the comment at this index, not the index, so it keeps
            // pointing to this row's comment.
            CommentRow(
                comment         = comment,
                postAuthorUid   = post.uid,
                onDeleteComment = { deleteCommentTarget.value = comment },
                onReportComment = { reportComment.value = comment },
            )
        }
    }
