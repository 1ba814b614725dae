/*
 * Holds the fixed Compose content for a feedback and report dialog: the send button label, two
 * titles, the description placeholder, and the add and remove screenshot visuals. Each entry is a
 * lambda stored once as a val in a single object, so callers pass the same instance into slot
 * parameters instead of building new lambdas. Entries with a RowScope receiver are the ones meant
 * for row-based slots.
 */
package com.garmevik.bruxism.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ReportDialogLabels {
  /**
   * The RowScope receiver lets this be passed where a row-scoped slot is expected, such as
   * Material3 Button content.
   */
  val sendLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "发送",
        )
    }

  val reportTitle: @Composable () -> Unit = {
        Text(
            text = "反馈与报告",
            fontWeight = FontWeight.Bold,
        )
    }

  /**
   * Style and color are read from MaterialTheme at composition time, so this title follows
   * whatever theme surrounds it.
   */
  val diagnosticReportTitle: @Composable () -> Unit = {
        Text(
            text = "发送诊断报告",
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
        )
    }

  val descriptionPlaceholder: @Composable () -> Unit = {
        Text(
            text = "可描述具体情况，便于我们核实",
        )
    }

  /**
   * The icon's contentDescription is null because the text beside it already names the action; the
   * layout is an 18 dp icon, a 4 dp gap, then 13 sp text.
   */
  val addScreenshotLabel: @Composable RowScope.() -> Unit = {
                                Icon(
                                    imageVector = Icons.Filled.AddPhotoAlternate,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp)
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                Text(text = "添加", fontSize = 13.sp)
                            }

  /**
   * This icon has its own content description because no text is drawn with it, and it is tinted
   * with the theme's error color.
   */
  val removeScreenshotIcon: @Composable () -> Unit = {
                            Icon(
                                imageVector = Icons.Filled.Close,
                                contentDescription = "移除截图",
                                modifier = Modifier.size(14.dp),
                                tint = MaterialTheme.colorScheme.error
                            )
                        }
}
