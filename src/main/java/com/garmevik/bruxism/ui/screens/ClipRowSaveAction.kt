/*
 * Turns one clip row's save step into a suspend function that takes a coroutine scope and calls
 * saveClipToDownloads with the captured context and clip.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context

import com.garmevik.bruxism.api.BruxismClient

import kotlinx.coroutines.CoroutineScope

internal class ClipRowSaveAction(private val context: Context, private val clip: BruxismClient.ClipItem) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        saveClipToDownloads(context, clip)
    }
}
