/*
 * Builds the body of a result card: one row with a trend icon, a headline and detail line taken
 * from the TrendAlert, and a share button. The function draws nothing itself. It returns a
 * ColumnScope block that the caller runs inside its card Column, so the layout and weight
 * modifiers take effect there. The share button passes the result, scope, context, shareAlert and
 * the three mutable states on to startShare.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TrendingDown
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garmevik.bruxism.TrendAlert
import com.garmevik.bruxism.api.BruxismClient
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

/**
 * All parameters are captured by the returned lambda. alert drives the text shown here, while
 * shareAlert is a separate parameter that is passed only to startShare.
 */
@Composable
fun ResultScreenCardContent(
    good: Boolean,
    accent: Color,
    alert: TrendAlert,
    result: BruxismClient.AnalysisResult,
    scope: CoroutineScope,
    shareReady: MutableState<Boolean>,
    context: Context,
    shareAlert: TrendAlert,
    shareCardUri: MutableState<Uri?>,
    shareEditor: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit {
    return {
                // 趋势行：图标 + 说明文字 + 右侧"分享"按钮
                Row(
                    modifier = Modifier
                        .padding(horizontal = 14.dp, vertical = 12.dp)
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // good picks the icon: a falling-trend icon when true, a rising one when
                    // false. The content description is null, so accessibility services skip the
                    // icon.
                    Icon(
                        if (good) Icons.Filled.TrendingDown else Icons.Filled.TrendingUp,
                        null, tint = accent, modifier = Modifier.size(26.dp),
                    )
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) gives the text column all the width left over after the icon and
                    // button, which keeps the share button pinned at the right edge.
                    Column(Modifier.weight(1f)) {
                        Text(
                            if (good) "有改善 🎉" else "注意：咬合微动上升",
                            color = accent, fontWeight = FontWeight.Bold, fontSize = 15.sp,
                        )
                        Spacer(Modifier.height(2.dp))
                        // The branches are checked in order, so a streak of 2 or more wins even if
                        // deltaPct is nonzero. Example: streak 3, prev 40, cur 25 shows the
                        // consecutive-decline text. With a smaller streak, deltaPct -12 and good
                        // true shows a 12% reduction, because abs drops the sign and good supplies
                        // the direction word. A streak below 2 with zero delta falls back to the
                        // keep-it-up message.
                        val tr = when {
                            alert.streak >= 2 ->
                                "连续 ${alert.streak} 次检测逐步下降（上次 ${alert.prevMicros} → 本次 ${alert.curMicros} 次）"
                            alert.deltaPct != 0 ->
                                "较上次${if (good) "减少" else "增加"} ${abs(alert.deltaPct)}%（上次 ${alert.prevMicros} → 本次 ${alert.curMicros} 次）"
                            else -> "趋势向好，继续保持"
                        }
                        Text(
                            tr,
                            color = Color(0xFF6D4C41),
                            fontSize = 12.sp,
                        )
                    }
                    // The click only forwards arguments; no state is changed here before
                    // startShare runs.
                    TextButton(
                        onClick = {
                            startShare(
                                result,
                                scope,
                                shareReady,
                                context,
                                shareAlert,
                                shareCardUri,
                                shareEditor,
                            )
                        }
                    ) {
                        Text("分享", color = accent, fontWeight = FontWeight.Bold)
                    }
                }
    }
}
