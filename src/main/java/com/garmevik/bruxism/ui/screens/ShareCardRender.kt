/*
 * Runs the share-card renderer and reports success only when the renderer returns true and the
 * target file also exists on disk afterwards.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context

import com.garmevik.bruxism.ShareCardRenderer
import com.garmevik.bruxism.TrendAlert
import com.garmevik.bruxism.api.BruxismClient

import java.io.File

/** 异步包装：渲染分享卡片并确认文件真实存在 */
suspend fun renderShareCard(
    context: Context,
    result: BruxismClient.AnalysisResult,
    alert: TrendAlert?,
    cardFile: File,
): Boolean {
    val ok = ShareCardRenderer.render(context, result, alert, cardFile)
    return ok && cardFile.exists()
}
