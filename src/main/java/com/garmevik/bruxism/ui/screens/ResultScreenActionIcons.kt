/*
 * Shows the result screen's two compact action icons, and both act through state holders owned by
 * the caller. The first icon starts the share flow with the analysis result, the trend alert and
 * the share-card state. The second icon only opens a chat share chooser.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.garmevik.bruxism.TrendAlert
import com.garmevik.bruxism.api.BruxismClient
import com.garmevik.bruxism.ui.components.CompactActionIcon

import kotlinx.coroutines.CoroutineScope

internal class ResultScreenActionIcons(private val wxSharing: MutableState<Boolean>, private val wxShareChooser: MutableState<Boolean>, private val result: BruxismClient.AnalysisResult, private val scope: CoroutineScope, private val shareReady: MutableState<Boolean>, private val context: Context, private val alert: TrendAlert?, private val shareCardUri: MutableState<Uri?>, private val shareEditor: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Passes the screen's coroutine scope and context with the share state, so startShare runs
        // in this screen's lifetime.
        CompactActionIcon(icon = Icons.Filled.Share, contentDescription = "分享到信鸽", onClick = { startShare(result, scope, shareReady, context, alert, shareCardUri, shareEditor) })
        // The lambda is remembered for each pair of state holders, so recomposition reuses it. It
        // opens the chooser only when no chat share is already in progress.
        CompactActionIcon(icon = Icons.Filled.Chat, contentDescription = "分享到微信", onClick = remember(wxSharing, wxShareChooser) { { if (!wxSharing.value) wxShareChooser.value = true } })
    }
}
