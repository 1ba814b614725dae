/*
 * Fills the screen with a consent page whose two full-width buttons hand control back to the
 * caller through onAccept and onReject. The isUpdate flag switches the title and adds an extra
 * opening paragraph to the body. Two primary-coloured links open the privacy policy and the user
 * agreement, using the composition's Context.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 首次启动（或隐私政策更新后）的同意页：同意后才进入 App，不同意则退出。
 */
@Composable
fun PrivacyConsentSheet(onAccept: () -> Unit, onReject: () -> Unit, isUpdate: Boolean) {
    // Read here during composition because LocalContext.current can't be read inside the
    // non-composable click lambdas below.
    val context = LocalContext.current
    Surface(Modifier.fillMaxSize()) {
        // safeDrawingPadding keeps the content clear of system bars and cutouts before the extra
        // 24dp inset is applied.
        Column(
            Modifier.safeDrawingPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                if (isUpdate) "隐私政策已更新" else "欢迎使用牙夜静",
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            // With isUpdate the notice and a blank line come before the fixed sentences; without
            // it only the fixed sentences are shown.
            Text(
                (if (isUpdate) "我们更新了隐私政策与用户协议，请阅读后选择是否继续使用。\n\n" else "") +
                    "为提供睡眠录音分析、结果同步与社区功能，我们会在您同意后处理录音文件、设备标识与账号信息。" +
                    "录音仅用于磨牙分析，您可随时在设置中清空云端数据或注销账号。",
                fontSize = 15.sp,
                lineHeight = 22.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Text("《隐私政策》", color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.clickable { openPrivacyPolicy(context) })
                // UserAgreementAction(context) builds a callable and the trailing () runs it at
                // once, so each click creates a new instance.
                Text("《用户协议》", color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.clickable { UserAgreementAction(context)() })
            }
            // Nothing is stored here; recording or acting on the choice is left to the callbacks.
            Button(onClick = onAccept, modifier = Modifier.fillMaxWidth()) { Text("同意并继续") }
            OutlinedButton(onClick = onReject, modifier = Modifier.fillMaxWidth()) { Text("不同意并退出") }
        }
    }
}
