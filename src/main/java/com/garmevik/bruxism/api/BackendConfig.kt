/*
 * Resolves the backend base URL once, on first use.
 */
package com.garmevik.bruxism.api

/** 后端地址：JVM 系统属性 bruxism.backend，未设置时用默认地址。 */
object BackendConfig {
    val BASE_URL: String = System.getProperty("bruxism.backend") ?: BruxismClient.DEFAULT_API
}
