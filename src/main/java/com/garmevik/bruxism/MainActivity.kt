package com.garmevik.bruxism

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.garmevik.bruxism.ui.theme.GARMEVIKTheme

/**
 * 应用程序的主活动
 *
 * 所有UI都由Kotlin/Compose渲染
 * Jetpack Compose 是一个用于 Android 的声明式 UI 工具包。
 */
class MainActivity : ComponentActivity() {

    /**
     * Activity 的生命周期回调方法
     *
     * @param savedInstanceState 保存实例状态的 Bundle 对象
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // 调用父类的 onCreate 方法
        super.onCreate(savedInstanceState)
        // 启用边缘到边缘的显示模式
        enableEdgeToEdge()
        // 设置主活动的内容
        setContent {
            // 应用 GARMEVIK 主题
            GARMEVIKTheme {
                // 渲染主应用
                MainApp()
            }
        }
    }
}
