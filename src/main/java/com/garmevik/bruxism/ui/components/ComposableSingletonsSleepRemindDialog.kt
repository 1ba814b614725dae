package com.garmevik.bruxism.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Each lambda captures nothing, so a single instance is reused on every recomposition.
 */
internal object ComposableSingletonsSleepRemindDialog {
  /**
   * The RowScope receivers mark these three as row-content slots; the other two take no receiver.
   */
  val `lambda-1`: @Composable RowScope.() -> Unit = {
                    Text("保存并启用")
                }

  val `lambda-2`: @Composable RowScope.() -> Unit = {
                    Text("停用")
                }

  val `lambda-3`: @Composable RowScope.() -> Unit = {
                    Text("取消")
                }

  val `lambda-4`: @Composable () -> Unit = {
        Text(
            text = "睡眠提醒",
            fontWeight = FontWeight.Bold,
        )
    }

  val `lambda-5`: @Composable () -> Unit = {
                        Text(
                            text = "每天",
                            fontSize = 12.sp,
                        )
                    }
}
