/*
 * Deletes one post on the server inside a coroutine and, on success, drops it from the shared
 * list. Either way it ends by clearing the busy flag and the delete target.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.PigeonClient
import kotlinx.coroutines.launch

internal class PigeonFeedDeleteAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val deleting: MutableState<Boolean>,
    private val client: PigeonClient,
    private val post: PigeonClient.Post,
    private val context: Context,
    private val posts: MutableState<List<PigeonClient.Post>>,
    private val deleteTarget: MutableState<PigeonClient.Post?>
) : Function0<Unit> {
    override fun invoke() {
        // Set before launching, so the busy state shows at once rather than when the coroutine
        // starts.
        deleting.value = true
        scope.launch {
            try {
                client.deletePost(post.id)
                // Reached only if deletePost did not throw, so a failed request leaves the list as
                // it was.
                posts.value = posts.value.filterNot { it.id == post.id }
                Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(context, e.message ?: "删除失败", Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on success and failure alike, so the busy flag never stays set and the
                // target is closed.
                deleting.value = false
                deleteTarget.value = null
            }
        }
    }
}
