/*
 * Deletes one comment in a coroutine and mirrors the change in local state. Once the server call
 * returns, it removes the comment by id, lowers the post's comment count and passes the updated
 * post to onPostChanged. A failure shows a toast instead. Either way, the finally block clears the
 * deleting flag and the chosen target.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.PigeonClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class PigeonDetailDeleteCommentAction(
    private val scope: CoroutineScope,
    private val deleting: MutableState<Boolean>,
    private val client: PigeonClient,
    private val postId: Long,
    private val target: PigeonClient.Comment,
    private val context: Context,
    private val comments: MutableState<List<PigeonClient.Comment>>,
    private val post: MutableState<PigeonClient.Post?>,
    private val onPostChanged: (PigeonClient.Post) -> Unit,
    private val deleteCommentTarget: MutableState<PigeonClient.Comment?>
) : Function0<Unit> {
    override fun invoke() {
        deleting.value = true
        scope.launch {
            try {
                client.deleteComment(postId, target.id)
                comments.value = comments.value.filter { it.id != target.id }

                // A null count is treated as 1, and the result never drops below 0: 5 becomes 4, 0
                // stays 0, and null becomes 0.
                post.value = post.value?.copy(commentCount = maxOf((post.value?.commentCount ?: 1) - 1, 0))

                post.value?.let { onPostChanged.invoke(it) }
                Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(context, e.message ?: "删除失败", Toast.LENGTH_SHORT).show()
            } finally {
                deleting.value = false
                deleteCommentTarget.value = null
            }
        }
    }
}
