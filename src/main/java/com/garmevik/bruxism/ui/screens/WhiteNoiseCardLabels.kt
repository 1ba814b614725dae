/*
 * Holds the remaining text labels of the microphone-permission dialogs, in the same RowScope and
 * plain forms as the labels in WhiteNoiseCard.kt. It also wraps several of those WhiteNoiseCard.kt
 * labels with composableLambdaInstance. Each wrapper takes a fixed integer key, passes false for
 * the tracked flag and wraps the lambda object it is given.
 */
@file:Suppress(
    "PropertyName",
    "PrivatePropertyName",
    "SyntheticAccessor"
)

package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Built once at top level and shared by every composition.
 */
internal val PermReasonGrantLabelInstance = composableLambdaInstance(-2109624557, false, PermReasonGrantLabel)

/**
 * The RowScope receiver lets these labels fill button content slots.
 */
internal val PermReasonNotNowLabel: @Composable
(RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = "暂不"
        )
    }

/**
 * Title of the reason dialog, which opens before the system permission request.
 */
internal val PermReasonTitle: @Composable
(() -> Unit) = {
        androidx.compose.material3.Text(
            text = "开启自动录制需要麦克风权限"
        )
    }

/**
 * Recording has to continue with the screen locked, so the body text advises choosing "always
 * allow".
 */
internal val PermReasonText: @Composable
(() -> Unit) = {
        androidx.compose.material3.Text(
            text = "勾选「播放结束后自动开始录制」后，App 会在白噪音播放结束时开始录制整夜睡眠声音，用于磨牙检测分析。\n\n因此需要麦克风权限；锁屏后仍需继续录音，建议在系统弹窗中选择「始终允许」。"
        )
    }

/**
 * This label and the next one fill the confirm and dismiss buttons of the silent dialog.
 */
internal val PermSilentSettingsLabel: @Composable
(RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = "去设置"
        )
    }

internal val PermSilentOkLabel: @Composable
(RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = "知道了"
        )
    }

/**
 * These wrappers pair with the title, text and button labels of the silent and mode dialogs in
 * WhiteNoiseCard.kt.
 */
internal val PermSilentTitleInstance = composableLambdaInstance(-557323709, false, PermSilentTitle)

internal val PermSilentTextInstance = composableLambdaInstance(-1381005180, false, PermSilentText)

internal val PermModeSettingsLabelInstance = composableLambdaInstance(-2055572453, false, PermModeSettingsLabel)

internal val PermModePlayAnywayLabelInstance = composableLambdaInstance(592031901, false, PermModePlayAnywayLabel)

internal val PermModeTitleInstance = composableLambdaInstance(226055266, false, PermModeTitle)

internal val PermModeTextInstance = composableLambdaInstance(-597626205, false, PermModeText)
