/*
 * Shows a three-option gender picker in which the empty string means "don't show". Choosing a row
 * or its radio button calls onPick only, so the caller has to close the dialog; the single button
 * just dismisses it.
 */
package com.garmevik.bruxism.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 性别选择：男 / 女 / 不展示（空串）；点选即回调 [onPick]。 */
@Composable
fun GenderPickerDialog(current: String, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("选择性别") },
        text = {
            Column {
                // The empty string is the third choice and stands for hiding the gender.
                for (value in listOf(GenderMeta.MALE, GenderMeta.FEMALE, "")) {
                    Row(
                        Modifier.fillMaxWidth().clickable { onPick(value) }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Selection compares against current; any other current value leaves every
                        // button unselected.
                        RadioButton(selected = current == value, onClick = { onPick(value) })
                        // The symbol is drawn only for non-empty values.
                        if (value.isNotEmpty()) GenderSymbol(value, size = 18.dp)
                        Spacer(Modifier.width(6.dp))
                        // When the label for a value is empty, the fixed text 不展示 is shown
                        // instead.
                        Text(GenderMeta.label(value).ifEmpty { "不展示" })
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
