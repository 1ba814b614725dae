/*
 * Launches the image-only media picker when invoked, and does nothing while the shared uploading
 * flag reports an upload in progress.
 */
package com.garmevik.bruxism.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState

internal class AvatarPickAction(
    private val avatarPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val uploadingAvatar: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The flag is read at each call, so taps during an upload launch no second picker.
        if (!isUploadingAvatar(uploadingAvatar)) {
            avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }
}
