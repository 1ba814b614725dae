/*
 * Saves the policy chosen in the dialog. It marks saving, sends selected.value through
 * client.setPolicy in scope, and then either shows a saved toast and passes the returned policy to
 * onSaved, or shows the error and clears saving.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.FriendClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── 权限设置弹窗 ──────────────────────────────────────
internal class PolicyDialogSaveAction(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val client: FriendClient,
    private val context: Context,
    private val onSaved: (String) -> Unit,
    private val selected: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Set before launching so the dialog reflects the pending save at once.
        saving.value = true
        scope.launch {
            try {
                val p = client.setPolicy(selected.value)
                Toast.makeText(context, "设置已保存", Toast.LENGTH_SHORT).show()
                onSaved(p)
            } catch (e: Exception) {
                Toast.makeText(context, e.message ?: "保存失败", Toast.LENGTH_SHORT).show()
                saving.value = false
            }
        }
    }
}
