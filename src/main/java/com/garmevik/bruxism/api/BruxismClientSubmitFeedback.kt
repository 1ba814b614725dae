/*
 * Packs every feedback item into one JSON array under items, posts it in a single blocking call
 * and returns the count the server reports as accepted.
 */
package com.garmevik.bruxism.api

import java.io.IOException

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * 提交标注（多条，合并为一次请求）。返回服务端响应中的 accepted 数。
 */
internal fun BruxismClient.sendFeedback(items: List<BruxismClient.FeedbackItem>): Int {
    val arr = JSONArray()
    items.forEach { item ->
        arr.put(
            JSONObject()
                .put("request_id", item.requestId)
                .put("clip_index", item.clipIndex)
                .put("label", item.label)
                .put("start_seconds", item.startSeconds)
                .put("end_seconds", item.endSeconds)
                .put("micro_count", item.microCount)
        )
    }
    val body = JSONObject().put("items", arr).toString().toRequestBody(JSON)
    val req = Request.Builder().url("$apiUrl/feedback").post(body).build()
    val resp = client.newCall(req).execute()
    // The body is read before close because the text is still needed after the response is
    // released.
    val text = resp.body?.string().orEmpty()
    val code = resp.code
    resp.close()
    // Unlike the other calls, this error carries no server detail.
    if (code !in 200..299) throw IOException("标注上传失败(HTTP $code)")
    // A missing accepted field yields 0, but a 2xx body that is not a JSON object makes this
    // constructor throw a JSONException.
    return JSONObject(text).optInt("accepted", 0)
}
