/*
 * Body of the delete-account dialog: a fixed notice listing what deletion removes and keeps, then
 * a single-line field. The field's value comes from deleteConfirmText, and its edits go back into
 * that state through DeleteConfirmTextChanged. DeleteAccountButton reads the same state to decide
 * when confirming is allowed.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class DeleteConfirmColumn(
    private val deleteConfirmText: MutableState<String>
) {
  @Composable
  operator fun invoke() {
    Column {
      // trimIndent strips the common leading indentation so the notice lines start flush; the
      // blank line separates the list from the prompt.
      Text(text = """
          注销后立即生效且不可恢复：
          · 账号与手机号将被删除
          · 云端录音、分析结果与标注数据将被删除
          · 社区帖子与评论将匿名保留（显示为「已注销用户」）
          · 注销后需重新注册才能使用账号功能

          请输入「注销」二字以确认：
      """.trimIndent(), fontSize = 14.sp, lineHeight = 22.sp)
      Spacer(modifier = Modifier.height(10.dp))
      OutlinedTextField(value = deleteConfirmTextValue(deleteConfirmText), onValueChange =
          remember(deleteConfirmText) { DeleteConfirmTextChanged(deleteConfirmText) },
          modifier = Modifier.fillMaxWidth(), singleLine = true, placeholder = {
            Text("注销")
          })
    }
  }
}
