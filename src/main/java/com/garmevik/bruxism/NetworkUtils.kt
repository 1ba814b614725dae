/*
 * Sorts the active network into NetType by reading the transports in that network's
 * NetworkCapabilities. The when branches are checked in order: Wi-Fi first, then ethernet, then
 * cellular. A network that reports both Wi-Fi and cellular is therefore WIFI, and ethernet is also
 * reported as WIFI. A missing connectivity service, a missing active network or missing
 * capabilities all give NONE.
 */
package com.garmevik.bruxism

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * 获取当前设备的网络类型。
 *
 * 使用 Android 标准的 ConnectivityManager 和 NetworkCapabilities API。
 * 在获取网络信息时包裹 try-catch；
 *      出现异常或系统服务不可用时返回 NONE。
 */
fun currentNetType(context: Context): NetType =
        try {
            // 从系统服务获取 ConnectivityManager
            val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as?
                            ConnectivityManager
            // The return NetType.NONE statements inside let return from currentNetType itself,
            // which works because let is inline. The trailing ?: NetType.NONE only handles a null
            // manager.
            connectivityManager
                    ?.let { manager ->
                        // 获取当前活跃的网络
                        val network = manager.activeNetwork ?: return NetType.NONE
                        // 获取该网络的能力（NetworkCapabilities）
                        val capabilities =
                                manager.getNetworkCapabilities(network)
                                        ?: return NetType.NONE

                        // 根据网络能力判断网络类型
                        when {
                            // Wi-Fi 网络
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                                    NetType.WIFI
                            // 有线网络（以太网）
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                                    NetType.WIFI
                            // 移动网络（蜂窝数据）
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                                    NetType.MOBILE
                            else -> NetType.NONE
                        }
                    }
                            ?: NetType.NONE
        } catch (e: Exception) {
            // 出现异常时返回 NONE
            NetType.NONE
        }
