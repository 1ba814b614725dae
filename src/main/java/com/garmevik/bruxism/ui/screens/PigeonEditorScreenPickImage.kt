package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class PigeonEditorScreenPickImage(
    private val context: Context,
    private val imagePicker: ManagedActivityResultLauncher<String, List<Uri>>,
    private val imageUrisState: MutableState<List<Uri>>,
) : () -> Unit {
    override fun invoke() {
        if (readImageUris(imageUrisState).size >= 9) {
            Toast.makeText(context, "最多 9 张图片", Toast.LENGTH_SHORT).show()
            return
        }
        // A failure to launch becomes a toast carrying the exception message instead of escaping
        // the click.
        try { imagePicker.launch("image/*") } catch (e: Exception) { Toast.makeText(context, "无法打开相册: ${e.message}", Toast.LENGTH_SHORT).show() }
    }
}
