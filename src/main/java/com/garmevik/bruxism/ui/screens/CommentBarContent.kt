/*
 * Renders the comment bar at the bottom of a post detail screen: a single-line text field bound to
 * commentInput and a send button. The class only holds the screen's shared state holders. Edits go
 * through PigeonDetailCommentInputAction and sends go through SendCommentClick. Both receive the
 * same MutableState objects, so the rest of the screen sees typing, the sending flag, the comment
 * list and post changes.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garmevik.bruxism.api.PigeonClient
import com.garmevik.bruxism.api.PigeonClient.Comment
import com.garmevik.bruxism.api.PigeonClient.Post

import kotlinx.coroutines.CoroutineScope

internal class CommentBarContent(
    private val commentInput: MutableState<String>,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val client: PigeonClient,
    private val postId: Long,
    private val context: android.content.Context,
    private val comments: MutableState<List<Comment>>,
    private val post: MutableState<Post?>,
    private val onPostChanged: (Post) -> Unit,
    private val needPhone: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // navigationBarsPadding and imePadding keep the bar clear of the system navigation bar and
        // the on-screen keyboard. The 12dp/8dp padding is added inside those insets.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the field all the row width left after the 8dp spacer and the icon
            // button.
            OutlinedTextField(
                value = commentInput.value,
                onValueChange = PigeonDetailCommentInputAction(commentInput),
                modifier = Modifier.weight(1f),
                placeholder = { Text("输入评论...") },
                singleLine = true
            )
            Spacer(Modifier.width(8.dp))
            // A new SendCommentClick is built on each recomposition from the same holders. The
            // button is disabled while sending is true or the input is blank, so an input of only
            // spaces cannot be sent.
            IconButton(
                onClick = SendCommentClick(scope, commentInput, sending, client, postId, context, comments, post, onPostChanged, needPhone),
                enabled = !sending.value && commentInput.value.isNotBlank()
            ) {
                Icon(Icons.Filled.Send, contentDescription = "发送")
            }
        }
    }
}
