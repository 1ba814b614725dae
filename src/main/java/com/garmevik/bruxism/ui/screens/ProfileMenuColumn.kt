/*
 * Builds the list of rows inside the profile card. Signed-in users see five account rows (gender,
 * region, phone, WeChat, friends) before the three rows that everyone sees. The class keeps no
 * state of its own. It reads caller-owned states to build each row's title and subtitle. Most
 * clicks only set one of the caller's Boolean flags to true, and the screen that owns those flags
 * then shows the matching picker or dialog. Because these are Compose states read during
 * composition, any change to them redraws the rows.
 */
package com.garmevik.bruxism.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garmevik.bruxism.UpdateChecker
import com.garmevik.bruxism.api.AuthManager

/** 个人页卡片内的菜单列表 */
private class ProfileMenuColumn(
    private val loggedIn: Boolean,
    private val showGenderPickerState: MutableState<Boolean>,
    private val showRegionPickerState: MutableState<Boolean>,
    private val sessionState: MutableState<AuthManager.UserSession?>,
    private val showBindPhoneState: MutableState<Boolean>,
    private val showFriendsState: MutableState<Boolean>,
    private val showContactQrState: MutableState<Boolean>,
    private val remindSummary: String,
    private val context: Context,
    private val showAboutDialogState: MutableState<Boolean>,
    private val wxBoundState: MutableState<Boolean>,
    private val wxNicknameState: MutableState<String>,
    private val wxBusyState: MutableState<Boolean>,
    private val showWechatDialogState: MutableState<Boolean>,
    private val friendPendingState: MutableIntState,
    private val friendCountState: MutableIntState,
    private val showRemindDialogState: MutableState<Boolean>,
) {

    /**
     * Receiver-lambda entry point: the ColumnScope passed in is not used; rows go into a
     * nested top-aligned Column instead.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        return Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Every account row and its trailing divider sit inside this branch. When signed out,
            // the list begins directly with the feedback row and has no leading divider.
            if (loggedIn) {
                // The sign is added only for the exact values "male" and "female". Any other
                // non-blank gender gives a bare title but still the "tap to change" subtitle. A
                // null session or blank gender falls to the "not set" subtitle.
                ProfileMenuItem(
                    icon = Icons.Default.Person,
                    title = "性别" + (if (sessionState.value?.gender == "male") "　♂ 男" else if (sessionState.value?.gender == "female") "　♀ 女" else ""),
                    subtitle = if (!sessionState.value?.gender.isNullOrBlank()) "点击修改；语音提示音色会随性别变化" else "未设置（点击选择，可不展示）",
                    onClick = {
                        showGenderPickerState.value = true
                    },
                )
                // 0x22000000 is an ARGB value, so this is a faint, mostly transparent black line.
                // A divider follows each row except the last one.
                Divider(modifier = Modifier.padding(horizontal = 16.dp), color = Color(0x22000000))
                // The `!!` is reached only after isNullOrBlank has shown that the session is
                // non-null and its region is not blank.
                ProfileMenuItem(
                    icon = Icons.Default.Place,
                    title = "地区" + (if (!sessionState.value?.region.isNullOrBlank()) "　" + sessionState.value!!.region else ""),
                    subtitle = if (!sessionState.value?.region.isNullOrBlank()) "仅牙友可见；点击修改" else "未设置（手动选择省份，不读取定位）",
                    onClick = {
                        showRegionPickerState.value = true
                    },
                )
                Divider(modifier = Modifier.padding(horizontal = 16.dp), color = Color(0x22000000))
                // maskPhone is called only for a non-blank phone. The raw number itself is not
                // placed in the title.
                ProfileMenuItem(
                    icon = Icons.Default.Phone,
                    title = "手机号" + (if (!sessionState.value?.phone.isNullOrBlank()) "　" + maskPhone(sessionState.value!!.phone) else ""),
                    subtitle = if (!sessionState.value?.phone.isNullOrBlank()) "用于账号安全与登录" else "未绑定；发布社区内容前需要绑定（点击绑定）",
                    onClick = {
                        if (sessionState.value?.phone.isNullOrBlank()) {
                            // The bind dialog opens only when no phone is bound. With a phone
                            // already set, tapping the row does nothing.
                            showBindPhoneState.value = true
                        }
                    },
                )
                Divider(modifier = Modifier.padding(horizontal = 16.dp), color = Color(0x22000000))
                // The subtitle is checked in order: bound, then busy, then unbound. A bound
                // account with a blank nickname shows the bare title.
                ProfileMenuItem(
                    icon = Icons.Default.Chat,
                    title = "微信" + (if (wxBoundState.value && wxNicknameState.value.isNotBlank()) "　" + wxNicknameState.value else ""),
                    subtitle = if (wxBoundState.value) "已绑定；点击可解绑（解绑后仍可用手机号登录）" else if (wxBusyState.value) "正在绑定…" else "绑定后可用微信一键登录本账号",
                    onClick = {
                        if (!wxBusyState.value) showWechatDialogState.value = true
                    },
                )
                // Tapping is ignored while wxBusyState is true, so a second WeChat dialog cannot
                // open while one is in progress.
                Divider(modifier = Modifier.padding(horizontal = 16.dp), color = Color(0x22000000))
                // For example, a pending count of 3 adds "3 条新申请" to the title. A count of 0 or
                // less gives the plain title. The friend count drives the subtitle the same way.
                ProfileMenuItem(
                    icon = Icons.Default.Group,
                    title = if (friendPendingState.intValue > 0) "我的牙友  ·  " + friendPendingState.intValue + " 条新申请" else "我的牙友",
                    subtitle = if (friendCountState.intValue > 0) friendCountState.intValue.toString() + " 位牙友 · 可搜索添加、管理隐私" else "添加牙友，一起交流夜磨牙",
                    onClick = {
                        showFriendsState.value = true
                    },
                )
                Divider(modifier = Modifier.padding(horizontal = 16.dp), color = Color(0x22000000))
            }
            ProfileMenuItem(
                icon = Icons.Default.Feedback,
                title = "意见反馈",
                subtitle = "微信扫码添加，使用问题、功能建议告诉我们",
                onClick = {
                    showContactQrState.value = true
                },
            )
            Divider(modifier = Modifier.padding(horizontal = 16.dp), color = Color(0x22000000))
            // A blank summary, such as one with no reminder set, falls back to a fixed prompt.
            ProfileMenuItem(
                icon = Icons.Default.Bedtime,
                title = "睡眠提醒",
                subtitle = if (remindSummary.isBlank()) "设置每日入睡时间提醒" else remindSummary,
                onClick = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        (context as? Activity)?.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
                    }
                    showRemindDialogState.value = true
                },
            )
            // The permission request is only made on API 33 and above, and only if notifications
            // are not yet granted and the context is an Activity. The dialog opens right away
            // whatever the user answers, because the request does not block.
            Divider(modifier = Modifier.padding(horizontal = 16.dp), color = Color(0x22000000))
            // The version text is read again on each recomposition of this row.
            ProfileMenuItem(
                icon = Icons.Default.Info,
                title = "关于牙夜静",
                subtitle = "版本 " + UpdateChecker.currentVersionName(context),
                onClick = {
                    showAboutDialogState.value = true
                },
            )
        }
    }
}
