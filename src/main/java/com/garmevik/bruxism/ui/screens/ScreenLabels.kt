/*
 * Holds fixed Compose slot content for the friends and home screens: each property is a composable
 * lambda that either draws one styled Text or draws nothing. Lambdas with a RowScope receiver can
 * only be passed where a RowScope content slot is expected, such as button content, while the
 * plain ones suit title or badge slots. Each object builds its lambdas once, so every caller
 * reuses the same instances and no state is kept.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Shared composable lambdas used as slot content on the friends screen.
 */
object FriendsScreenLabels {
  internal val `lambda-1`: @Composable () -> Unit = {
  }
  internal val `lambda-2`: @Composable RowScope.() -> Unit = {
  }
  internal val `lambda-3`: @Composable RowScope.() -> Unit = {
  }
  internal val `lambda-4`: @Composable RowScope.() -> Unit = {
  }
  /**
   * The label means "pending review".
   */
  internal val pendingReviewBadge: @Composable () -> Unit = {
    Text(
      text = "待审核",
      color = Color(0xFFFFFFF0),
      fontSize = 11.sp,
      fontWeight = FontWeight.Bold
    )
  }
  internal val `lambda-6`: @Composable RowScope.() -> Unit = {
  }
  internal val `lambda-7`: @Composable RowScope.() -> Unit = {
  }
  internal val `lambda-8`: @Composable () -> Unit = {
  }
  internal val `lambda-9`: @Composable () -> Unit = {
  }
  internal val `lambda-10`: @Composable () -> Unit = {
  }
  /**
   * Shows "reject" with no explicit color or size, so both come from the surrounding theme and
   * content color.
   */
  internal val rejectLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "拒绝"
    )
  }
  internal val acceptLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "同意"
    )
  }
  /**
   * Shows "withdraw" and is the only RowScope label here that sets its own size (13.sp).
   */
  internal val withdrawLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "撤回",
      fontSize = 13.sp
    )
  }
  internal val saveLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "保存"
    )
  }
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "取消"
    )
  }
  /**
   * Bold dialog title asking who may add the user as a tooth friend.
   */
  internal val policyDialogTitle: @Composable () -> Unit = {
    Text(
      text = "谁能加我为牙友",
      fontWeight = FontWeight.Bold
    )
  }
  /**
   * Title "add tooth friend"; the 0xFF top byte of the ARGB color makes it fully opaque.
   */
  internal val addFriendTitle: @Composable () -> Unit = {
    Text(
      text = "添加牙友",
      color = Color(0xFFFFFDD0),
      fontSize = 15.sp,
      fontWeight = FontWeight.Bold
    )
  }
  internal val `lambda-18`: @Composable () -> Unit = {
  }
  /**
   * Shows "confirm block" with the slot's default styling.
   */
  internal val confirmBlockLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "确认拉黑"
    )
  }
}

/**
 * Shared composable lambdas used as slot content on the home screen.
 */
object HomeScreenLabels {
  /**
   * Bold label reading "clear the cloud and upload".
   */
  internal val clearCloudAndUploadLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "清空云端并上传",
      fontWeight = FontWeight.Bold
    )
  }
}
