/*
 * Text button in the battery guide that hides the dialog and opens this app's system details page.
 * From there the user can reach the battery and startup settings.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 后台与保活指引弹窗的按钮
 */
@Composable
internal fun BatteryGuideOpenSettingsButton(context: Context, showBatteryGuide: MutableState<Boolean>) {
    TextButton(
        onClick = {
            showBatteryGuide.value = false
            try {
                // The "package:" URI selects this app's own details page.
                val intent = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}"),
                )
                context.startActivity(intent)
            } catch (e: Exception) {
                // Any launch failure is caught and reported with a short toast instead of
                // propagating.
                Toast.makeText(context, "无法打开系统设置", Toast.LENGTH_SHORT).show()
            }
        },
        content = { Text("去设置") },
    )
}
