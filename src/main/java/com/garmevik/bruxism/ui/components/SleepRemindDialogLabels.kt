/*
 * Holds the fixed text content for a sleep reminder dialog as Compose lambdas in one object, so
 * each is created once and reused. The three action labels take a RowScope receiver to fit button
 * content slots, while the title and the daily label take none.
 */
package com.garmevik.bruxism.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object SleepRemindDialogLabels {
  val saveAndEnableLabel: @Composable RowScope.() -> Unit = {
                    Text("保存并启用")
                }

  val disableLabel: @Composable RowScope.() -> Unit = {
                    Text("停用")
                }

  val cancelLabel: @Composable RowScope.() -> Unit = {
                    Text("取消")
                }

  val sleepRemindTitle: @Composable () -> Unit = {
        Text(
            text = "睡眠提醒",
            fontWeight = FontWeight.Bold,
        )
    }

  /**
   * Drawn at a fixed 12 sp, smaller than the other labels here.
   */
  val dailyLabel: @Composable () -> Unit = {
                        Text(
                            text = "每天",
                            fontSize = 12.sp,
                        )
                    }
}
