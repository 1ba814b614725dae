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
 * Built once at top level and shared by every composition. Numbering does not follow the wrapped
 * lambda's suffix; lambda_7 wraps WhiteNoiseCardLambda10.
 */
internal val lambda_1 = composableLambdaInstance(-2109624557, false, WhiteNoiseCardLambda1)

/**
 * The RowScope receiver lets these labels fill button content slots.
 */
internal val lambda_2: @Composable
(RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = "暂不"
        )
    }

internal val lambda_3: @Composable
(() -> Unit) = {
        androidx.compose.material3.Text(
            text = "开启自动录制需要麦克风权限"
        )
    }

/**
 * Recording has to continue with the screen locked, so the body text advises choosing "always
 * allow".
 */
internal val lambda_4: @Composable
(() -> Unit) = {
        androidx.compose.material3.Text(
            text = "勾选「播放结束后自动开始录制」后，App 会在白噪音播放结束时开始录制整夜睡眠声音，用于磨牙检测分析。\n\n因此需要麦克风权限；锁屏后仍需继续录音，建议在系统弹窗中选择「始终允许」。"
        )
    }

internal val lambda_5: @Composable
(RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = "去设置"
        )
    }

internal val lambda_6: @Composable
(RowScope.() -> Unit) = {
        androidx.compose.material3.Text(
            text = "知道了"
        )
    }

internal val lambda_7 = composableLambdaInstance(-557323709, false, WhiteNoiseCardLambda10)

internal val lambda_8 = composableLambdaInstance(-1381005180, false, WhiteNoiseCardLambda11)

internal val lambda_9 = composableLambdaInstance(-2055572453, false, WhiteNoiseCardLambda12)

internal val lambda_10 = composableLambdaInstance(592031901, false, WhiteNoiseCardLambda2)

internal val lambda_11 = composableLambdaInstance(226055266, false, WhiteNoiseCardLambda3)

internal val lambda_12 = composableLambdaInstance(-597626205, false, WhiteNoiseCardLambda4)
