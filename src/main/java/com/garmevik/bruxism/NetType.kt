package com.garmevik.bruxism

/**
 * 网络类型枚举：用于表示当前的网络连接状态。
 */
enum class NetType {
    /**
     * Also used for Ethernet, so callers cannot tell the two apart.
     */
    WIFI,    // Wi-Fi 或有线网络（ETHERNET）
    MOBILE,  // 移动网络（蜂窝数据）
    NONE,    // 无网络连接或无法识别
}
