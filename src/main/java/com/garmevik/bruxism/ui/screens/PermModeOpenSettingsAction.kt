/*
 * Closes the permission dialog, then opens this app's system details screen, where its permissions
 * can be changed.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState

// 权限弹窗 → 关闭弹窗并打开应用详情页
internal class PermModeOpenSettingsAction(
  private val showPermModeDialog: MutableState<Boolean>,
  private val context: Context
) : () -> Unit {
  override fun invoke() {
    setShowPermModeDialog(showPermModeDialog, false)
    // Any exception from startActivity is swallowed, so a failed launch leaves only the dialog
    // closed.
    runCatching {
      context.startActivity(
        Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:${context.packageName}"))
      )
    }
  }
}
