/*
 * Lets the user pick a region from a fixed list, with no location lookup. A click calls onPick
 * without closing the dialog, so the caller must dismiss it. The list scrolls inside a box capped
 * at 360dp tall.
 */
package com.garmevik.bruxism.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * These are the only values the picker can return.
 */
private val REGIONS = listOf(
    "北京", "天津", "河北", "山西", "内蒙古", "辽宁", "吉林", "黑龙江", "上海", "江苏", "浙江", "安徽",
    "福建", "江西", "山东", "河南", "湖北", "湖南", "广东", "广西", "海南", "重庆", "四川", "贵州",
    "云南", "西藏", "陕西", "甘肃", "青海", "宁夏", "新疆", "香港", "澳门", "台湾", "海外",
)

/** 地区选择：手动选省份（不读取定位）；点选即回调 [onPick]。 */
@Composable
fun RegionPickerDialog(current: String, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("选择地区") },
        text = {
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                // Highlighting uses exact equality, so a current value outside the list highlights
                // no row.
                items(REGIONS) { region ->
                    Text(
                        region,
                        Modifier.fillMaxWidth().clickable { onPick(region) }.padding(vertical = 10.dp),
                        color = if (region == current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
