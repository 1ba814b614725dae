/*
 * Packs the editor's state holders and services into an object that can be passed directly as a
 * `() -> Unit` click callback. When the callback fires, all the work goes to publishPigeon, which
 * receives the same mutable states. Any text, error or publishing updates it makes therefore show
 * up in the screen that owns them.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.garmevik.bruxism.api.PigeonClient

import java.io.File

import kotlinx.coroutines.CoroutineScope

// ─── 发布 ───────────────────────────────────────────────────────────────────────
private class PublishClickAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val text: MutableState<String>,
    private val imageUris: MutableState<List<Uri>>,
    private val voiceFile: MutableState<File?>,
    private val error: MutableState<String?>,
    private val publishing: MutableState<Boolean>,
    private val context: Context,
    private val client: PigeonClient,
    private val onPosted: () -> Unit,
    private val voiceDuration: MutableIntState,
    private val needPhone: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The arguments are positional, so their order must match publishPigeon's parameter list,
        // not this constructor's order.
        publishPigeon(scope, text, imageUris, voiceFile, error, publishing, context, client, onPosted, voiceDuration, needPhone)
    }
}
