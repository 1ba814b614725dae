/*
 * Renders the top-bar publish button: a tap hands the text, image list, voice file, voice
 * duration, error, publishing and need-phone states, together with the scope, context,
 * PigeonClient and onPosted, to publishPigeon. While readPublishing returns true the button is
 * disabled and shows a small progress spinner in place of the bold label, so taps are ignored for
 * as long as that state stays true.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garmevik.bruxism.api.PigeonClient

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class PigeonEditorScreenTopBarAction(
    private val scope: CoroutineScope,
    private val textState: MutableState<String>,
    private val imageUrisState: MutableState<List<Uri>>,
    private val voiceFileState: MutableState<File?>,
    private val errorState: MutableState<String?>,
    private val publishingState: MutableState<Boolean>,
    private val context: Context,
    private val client: PigeonClient,
    private val onPosted: () -> Unit,
    private val voiceDurationState: MutableIntState,
    private val needPhoneState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        TextButton(
            onClick = { publishPigeon(scope, textState, imageUrisState, voiceFileState, errorState, publishingState, context, client, onPosted, voiceDurationState, needPhoneState) },
            enabled = !readPublishing(publishingState),
        ) {
            // Both the enabled flag and the content use the same readPublishing check, so the
            // disabled state and the spinner appear together.
            if (readPublishing(publishingState)) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color(0xFFFFFDD0), strokeWidth = 2.dp)
            } else {
                Text("发布", color = Color(0xFFFFFDD0), fontWeight = FontWeight.Bold, fontSize = 17.sp)
            }
        }
    }
}
