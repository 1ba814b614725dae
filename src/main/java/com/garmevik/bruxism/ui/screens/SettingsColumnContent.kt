/*
 * Renders the settings column: static info rows, an update-check row whose trailing indicator
 * follows the shared AppState, privacy policy and user agreement rows, and an account-deletion row
 * shown only when logged in. Each tappable row gets a lambda that builds a small action object
 * from the constructor values and runs it, so the column keeps no state of its own. Reading
 * state.value and manualChecking.value during composition makes the update row recompose when
 * either changes.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garmevik.bruxism.AppState
import com.garmevik.bruxism.BruxismViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState holders are passed unchanged to the actions, so the caller and those actions
 * share them; this class itself only reads state and manualChecking.
 */
internal class SettingsColumnContent(private val versionName: String, private val loggedIn: Boolean, private val deleteConfirmText: MutableState<String>, private val showDeleteAccountDialog: MutableState<Boolean>, private val scope: CoroutineScope, private val state: State<AppState>, private val manualChecking: MutableState<Boolean>, private val viewModel: BruxismViewModel, private val context: Context, private val showUpdateDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(modifier = Modifier.padding(16.dp)) {
            InfoRow("应用名称", "牙夜静")
            InfoRow("版本", versionName)
            InfoRow("ICP备案号", "蒙ICP备2026008394号-2A")
            InfoRow("问题反馈", "feedback@mail.example")

            Spacer(Modifier.height(4.dp))

            Row(
                modifier = Modifier.fillMaxWidth()
                    .clickable {
                        // A new CheckUpdateAction is built on every tap from the current holders
                        // and run at once.
                        CheckUpdateAction(scope, state, manualChecking, viewModel, context, showUpdateDialog).invoke()
                    }.padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.SystemUpdate, null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(10.dp))
                Text("检查更新", modifier = Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // Branches are checked in priority order: downloading beats checking, checking
                // beats a found update, and the chevron shows only when none applies. With
                // updateDownloading true and updateInfo set, only the percentage appears.
                if (state.value.updateDownloading) {
                    // updateProgress is a percentage; toInt truncates, so 43.7 shows as 43%.
                    Text("下载中 ${state.value.updateProgress.toInt()}%", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
                } else if (state.value.updateChecking || manualChecking.value) {
                    // The spinner shows when either the shared state or the local manualChecking
                    // flag reports a check.
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                } else if (state.value.updateInfo != null) {
                    Text("发现新版本", color = Color(0xFFE65100), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                } else {
                    Icon(Icons.Default.ChevronRight, null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }

            Spacer(Modifier.height(8.dp))

            ClickableRow("隐私政策", Icons.Default.Lock, { PrivacyPolicyAction(context).invoke() })
            ClickableRow("用户协议", Icons.Default.Description, { UserAgreementAction(context).invoke() })

            // loggedIn is fixed at construction, so showing or hiding this row needs a new
            // instance.
            if (loggedIn) {
                // Keying remember on both holders keeps the same lambda across recompositions
                // until either holder object is replaced.
                ClickableRow("注销账号", Icons.Default.DeleteForever,
                    remember(deleteConfirmText, showDeleteAccountDialog) {
                        { ResetDeleteAccountDialog(deleteConfirmText, showDeleteAccountDialog).invoke() } })
            }

            Spacer(Modifier.height(12.dp))
            Text(
                "温馨提示：牙夜静的统计结果仅供参考，建议您在相对安静的环境下使用，以获得更可靠的记录数据。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp
            )
        }
    }
}
