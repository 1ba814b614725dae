package com.garmevik.bruxism.ui.screens

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.runtime.MutableState

private class OpenBatterySettingsAction(private val context: android.content.Context, private val showBatteryDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // The dialog closes before the launch, so it stays closed even if opening settings fails.
        showBatteryDialog.value = false
        try {
            // 跳转到应用详情设置页
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}")
            )
            // Any exception from launching is caught below and shown as a short toast.
            context.startActivity(intent)
        } catch (e: Exception) {
            // 无法打开时提示用户
            Toast.makeText(context, "无法打开系统设置", Toast.LENGTH_SHORT).show()
        }
    }
}
