/*
 * Pushes a batch of notes to the backend's night-notes endpoint, or deletes them all, using the
 * base URL and the HTTP client of a BruxismClient built on the given context. Each suspend call
 * runs synchronously on the IO dispatcher, reads the response and closes it, and returns true only
 * for a 2xx status. Other statuses and thrown exceptions are logged and become false.
 */
package com.garmevik.bruxism.api

import android.content.Context
import android.util.Log
import com.garmevik.bruxism.NightNoteUpload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 用户备注的云端同步客户端。
 *
 * - 备注以 night_key 为键上传。
 * - 鉴权沿用 BruxismClient 的 httpClient。
 * - 非 2xx 与异常此处本地捕获 + Log 诊断，不抛。
 * - 请求一律在 IO 协程执行。
 */
class NightNotesClient(context: Context) {

    private companion object {
        const val TAG = "GARMEVIK_NightNotes"
    }

    private val apiUrl = BackendConfig.BASE_URL
    private val client = BruxismClient(context).httpClient
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * POST /night-notes：把一批备注推到云端。
     * @param items (nightKey, dim, content)
     * @return 是否被后端接收（2xx）；失败仅日志。
     */
    suspend fun upload(items: List<NightNoteUpload>): Boolean = withContext(Dispatchers.IO) {
        try {
            val arr = JSONArray().apply {
                // Each item becomes an object with night_key, dim and content keys. An empty list
                // still sends {"items": []}.
                for (note in items) put(
                    JSONObject().put("night_key", note.nightKey).put("dim", note.dim).put("content", note.content)
                )
            }
            val body = JSONObject().put("items", arr).toString()
            val req = Request.Builder()
                .url("$apiUrl/night-notes")
                .post(body.toRequestBody(JSON))
                .build()
            val resp = client.newCall(req).execute()
            // The body is read before close, because a closed response can no longer be read. A
            // missing body becomes "".
            val respBody = resp.body?.string() ?: ""
            val code = resp.code
            resp.close()
            if (code in 200..299) {
                // If the 2xx body is not JSON or lacks "saved", the count falls back to the batch
                // size. For example, 3 items with a body of "ok" logs 3/3. Only the log uses this
                // number.
                val saved = try { JSONObject(respBody).optInt("saved", items.size) } catch (_: Exception) { items.size }
                Log.i(TAG, "备注已上传：$saved/${items.size} 条")
                true
            } else {
                val detail = detailOf(respBody)
                Log.w(TAG, "备注上传失败(HTTP $code): ${detail.ifBlank { "（无 detail）" }}")
                false
            }
        } catch (e: Exception) {
            Log.w(TAG, "备注上传异常: ${e.message}")
            false
        }
    }

    /**
     * DELETE /night-notes：清空当前用户全部云端备注。
     * @return 是否成功（2xx）；失败仅日志。
     */
    suspend fun deleteAll(): Boolean = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$apiUrl/night-notes")
                .delete()
                .build()
            val resp = client.newCall(req).execute()
            val respBody = resp.body?.string() ?: ""
            val code = resp.code
            resp.close()
            if (code in 200..299) {
                // The fallback here is 0 when the body is not JSON or lacks "deleted", and the
                // call still returns true.
                val deleted = try { JSONObject(respBody).optInt("deleted", 0) } catch (_: Exception) { 0 }
                Log.i(TAG, "云端备注已删除：$deleted 条")
                true
            } else {
                val detail = detailOf(respBody)
                Log.w(TAG, "云端备注删除失败(HTTP $code): ${detail.ifBlank { "（无 detail）" }}")
                false
            }
        } catch (e: Exception) {
            Log.w(TAG, "云端备注删除异常: ${e.message}")
            false
        }
    }

    /**
     * Returns "" for an empty or non-JSON body, so callers log the placeholder through ifBlank.
     */
    private fun detailOf(body: String): String = try {
        JSONObject(body).optString("detail", "")
    } catch (_: Exception) { "" }
}
