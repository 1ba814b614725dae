/*
 * Keeps ready-made composable lambdas as fields on a single object, so callers can pass the same
 * instance for the app root, each tab icon and two button labels instead of building a new lambda
 * on each use. mainAppContent and themedMainAppContent both render MainApp and differ only in
 * whether GARMEVIKTheme wraps it. Each icon lambda pairs a filled Material icon with a Chinese
 * content description, which is the text accessibility services read for that icon.
 */
package com.garmevik.bruxism

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garmevik.bruxism.ui.theme.GARMEVIKTheme

/**
 * MainApp 的可组合单例
 *
 * @description 此对象包含应用中使用的可组合函数的单例实例
 */
internal object MainAppComposables {
    @JvmField
    val mainAppContent: @Composable () -> Unit = @Composable {
        MainApp()
    }

    /**
     * Matches the content MainActivity sets; mainAppContent adds no theme, so MainApp there uses
     * whatever theme its caller provides.
     */
    @JvmField
    val themedMainAppContent: @Composable () -> Unit = @Composable {
        GARMEVIKTheme {
            MainApp()
        }
    }

    @JvmField
    val detectTabIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Mic,
            contentDescription = "检测",
        )
    }

    @JvmField
    val resultTabIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Assessment,
            contentDescription = "结果",
        )
    }

    @JvmField
    val settingsTabIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Tune,
            contentDescription = "设置",
        )
    }

    @JvmField
    val pigeonTabIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Forum,
            contentDescription = "信鸽",
        )
    }

    @JvmField
    val profileTabIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = "我的",
        )
    }

    /**
     * The RowScope receiver means these labels can only be invoked where RowScope content is
     * expected, such as a button's content slot, not as free-standing composables.
     */
    @JvmField
    val goToLoginLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("去登录")
    }

    @JvmField
    val laterLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("稍后")
    }
}
