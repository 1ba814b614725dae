/*
 * Saves a nickname through viewModel.client.updateProfile, then mirrors it into the local profile
 * and reloads the session. Any exception becomes a toast, and the finally block always clears
 * busy.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.BruxismViewModel
import com.garmevik.bruxism.api.AuthManager

internal suspend fun saveNickname(
    viewModel: BruxismViewModel,
    name: String,
    context: Context,
    sessionState: MutableState<AuthManager.UserSession?>,
    editingNicknameState: MutableState<Boolean>,
    busyState: MutableState<Boolean>
) {
    try {
        viewModel.client.updateProfile(name)
        // Runs only after the client update succeeds, so a failed call leaves local data
        // unchanged.
        AuthManager.updateLocalProfile(context, name, null)
        sessionState.value = AuthManager.getUserSession(context)
        setEditingNickname(editingNicknameState, false)
        Toast.makeText(context, "昵称已更新", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        setBusy(busyState, false)
    }
}
