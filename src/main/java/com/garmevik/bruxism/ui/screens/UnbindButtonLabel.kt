/*
 * Unbind button label that shows a processing text while the WeChat busy flag is set and the
 * unbind text otherwise.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.UnbindButtonLabel(wxBusyState: MutableState<Boolean>) {
    Text(if (wxBusyValue(wxBusyState)) "处理中…" else "解绑")
}
