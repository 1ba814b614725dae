/*
 * Polls the backend health endpoint on the IO dispatcher until it gets a 2xx reply and returns
 * true, or returns false once 45 seconds pass.
 */
package com.garmevik.bruxism.api

import okhttp3.Request
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** ping 后端 /health 直到 2xx 或最多 45 秒超时。 */
internal suspend fun AuthManager.warmupContainer(): Boolean = withContext(Dispatchers.IO) {
    val deadline = System.currentTimeMillis() + 45_000L
    while (System.currentTimeMillis() < deadline) {
        try {
            val req = Request.Builder().url("${BackendConfig.BASE_URL}/health").build()
            client.newCall(req).execute().use { r ->
                if (r.isSuccessful) return@withContext true
            }
        } catch (e: Exception) {}
        // Non-2xx replies and swallowed exceptions both wait two seconds before the next try.
        delay(2000)
    }
    false
}
