/*
 * Builds a compact top bar for secondary screens and two icon buttons to put in it. A full-width
 * column is painted with the container color. Its first child is a spacer as tall as the
 * status-bar inset, so that color reaches up under the status bar. Below it sits a scrim-tinted
 * row of fixed height holding three optional slots. Both icon helpers size their tap targets the
 * same way.
 */
package com.garmevik.bruxism.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 二级页的紧凑顶部栏：容器背景延伸到状态栏之上，内容行叠加一层半透明遮罩，
 * 高度由 [contentHeight] 决定。左侧为返回按钮，中间标题占据剩余空间，右侧为动作按钮。
 */
@Composable
fun CompactTopBar(
    contentHeight: Dp = 28.dp,
    containerColor: Color = Color(0xA69E9E9E),
    scrimColor: Color = Color(0x1A000000),
    contentColor: Color = Color(0xFFFFFDD0),
    navigationIcon: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    actions: (@Composable () -> Unit)? = null
) {
    // The container color sits on the outer column rather than the row, so it also paints behind
    // the status-bar spacer.
    Column(
        Modifier
            .fillMaxWidth()
            .background(containerColor)
    ) {
        // 顶部留出状态栏空间。
        Spacer(
            Modifier.windowInsetsTopHeight(WindowInsets.statusBars)
        )
        // The scrim is drawn only behind the content row, on top of the container color, so the
        // row area gets both tints and the status-bar strip gets only the container color.
        Box(
            Modifier
                .fillMaxWidth()
                .background(scrimColor)
        ) {
            // The height is fixed to contentHeight, 28 dp by default, so slot content taller than
            // that is constrained to it.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(contentHeight)
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 左侧：返回按钮（如果有的话）。
                navigationIcon?.invoke()
                // title 槽位：占据剩余空间，靠左垂直居中。
                Box(
                    Modifier.weight(1f),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The weighted box fills all the width the navigation and action slots leave,
                    // even when title is null, so the actions stay pushed to the right edge.
                    title?.invoke()
                }
                // 右侧：动作按钮。
                actions?.invoke()
            }
        }
    }
}

/**
 * 标准返回箭头按钮，配合 [CompactTopBar.navigationIcon] 使用。
 */
@Composable
fun CompactBackIcon(
    onClick: () -> Unit,
    color: Color = Color(0xFFFFFDD0),
    size: Dp = 18.dp
) {
    // The modifier order matters: the clickable, rounded area is the full size plus 6 dp, and the
    // padding is applied inside it, so the default 18 dp gives a 24 dp target around an 18 dp
    // glyph.
    androidx.compose.material3.Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = "返回",
        modifier = Modifier
            .size(size + 6.dp)
            .clip(RoundedCornerShape(4.dp))
            .clickable(onClick = onClick)
            .padding(3.dp),
        tint = color
    )
}

/**
 * 标准动作图标按钮，配合 [CompactTopBar.actions] 使用。
 */
@Composable
fun CompactActionIcon(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    color: Color = Color(0xFFFFFDD0),
    size: Dp = 18.dp
) {
    // This uses the same 24 dp target and 18 dp glyph layout as the back icon, and a null
    // contentDescription leaves the icon unlabeled for accessibility services.
    androidx.compose.material3.Icon(
        imageVector = icon,
        contentDescription = contentDescription,
        modifier = Modifier
            .size(size + 6.dp)
            .clip(RoundedCornerShape(4.dp))
            .clickable(onClick = onClick)
            .padding(3.dp),
        tint = color
    )
}
