/*
 * Deletes a post in a coroutine and reports the outcome with a toast. The deleting flag is set
 * before the launch. On success it calls onDeleted. On any exception it shows the error message,
 * or a fixed fallback when there is none, then clears both the deleting flag and the
 * delete-confirmation flag.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.PigeonClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class PigeonDetailDeleteAction(
    private val scope: CoroutineScope,
    private val deleting: MutableState<Boolean>,
    private val client: PigeonClient,
    private val postId: Long,
    private val context: Context,
    private val onDeleted: () -> Unit,
    private val deletePostConfirm: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        deleting.value = true
        scope.launch {
            try {
                client.deletePost(postId)
                Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
                onDeleted()
            } catch (e: Exception) {
                Toast.makeText(context, e.message ?: "删除失败", Toast.LENGTH_SHORT).show()
                deleting.value = false
                deletePostConfirm.value = false
            }
        }
    }
}
