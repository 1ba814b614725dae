/*
 * Uploads a picked image as the user's avatar, then stores the returned URL in the server profile
 * and the local session. The upload flag in shared Compose state is raised first and cleared on
 * both the upload-failure and the completion path. A failed upload shows the error in a toast and
 * stops. A failed save shows its own toast but still clears the flag.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.BruxismViewModel
import com.garmevik.bruxism.api.AuthManager
import com.garmevik.bruxism.api.CloudStorage

internal suspend fun uploadProfileAvatar(
    context: Context,
    uri: Uri,
    viewModel: BruxismViewModel,
    uploadingAvatar: MutableState<Boolean>,
    avatarVersion: MutableIntState,
    session: MutableState<AuthManager.UserSession?>
) {
    uploadingAvatar.value = true
    val uploadResult = CloudStorage.uploadAvatar(context, uri)
    uploadResult.onFailure { error ->
        Toast.makeText(context, error.message ?: "头像上传失败", Toast.LENGTH_LONG).show()
        uploadingAvatar.value = false
        // This return sits inside an inline lambda, so it leaves the whole function, which means
        // getOrThrow below only runs after a successful upload.
        return
    }
    val avatarUrl = uploadResult.getOrThrow()
    try {
        viewModel.client.updateProfile(avatarUrl = avatarUrl)
        AuthManager.updateLocalProfile(context, null, avatarUrl)
        avatarVersion.intValue += 1
        session.value = AuthManager.getUserSession(context)
        Toast.makeText(context, "头像已更新", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "头像保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
    uploadingAvatar.value = false
}
