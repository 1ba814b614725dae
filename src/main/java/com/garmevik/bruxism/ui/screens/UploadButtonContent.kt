/*
 * Draws the upload button's contents in a row, choosing among three cases read from the app state:
 * uploading with a percentage, analyzing, or idle with a cloud icon.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garmevik.bruxism.AppState

@Composable
internal fun RowScope.UploadButtonContent(state: androidx.compose.runtime.State<AppState>) {
    // Uploading is checked first, so when isUploading and isAnalyzing are both true the progress
    // view is shown.
    if (state.value.isUploading) {
        // Both spinners are tinted with the theme's onPrimary color and drawn 16 dp wide with a 2
        // dp stroke.
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(6.dp))
        // uploadProgress is multiplied by 100 and truncated by toInt, e.g. 0.657 shows as 65%.
        Text("上传 ${(state.value.uploadProgress * 100).toInt()}%", fontSize = 12.sp)
    } else if (state.value.isAnalyzing) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(6.dp))
        Text("分析中", fontSize = 12.sp)
    } else {
        Icon(
            Icons.Default.CloudUpload,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text("上传", fontSize = 13.sp)
    }
}
