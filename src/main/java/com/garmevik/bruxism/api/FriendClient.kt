/*
 * Wraps the friend endpoints of the backend as suspend functions, each running one blocking OkHttp
 * call on Dispatchers.IO. Every call follows the same path: build a request on
 * BackendConfig.BASE_URL, execute it, read the body text and status code, close the response, and
 * turn any non-2xx status into an IOException through fail. Successful JSON bodies are mapped into
 * the nested data classes with opt* lookups, so missing fields become "", false, 0 or a default
 * instead of an error. Avatar paths go through absoluteUrl before they reach callers.
 */
package com.garmevik.bruxism.api

import android.content.Context
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 好友系统 API 客户端：
 *   查看好友、搜人、发/收/同意/拒/撤申请、删好友、读写好友申请接受策略。
 * 请求统一走 BruxismClient 的 httpClient。
 */
class FriendClient(context: Context) {

    private val apiUrl = BackendConfig.BASE_URL
    /**
     * Every request in this class goes through this one httpClient.
     */
    private val client = BruxismClient(context).httpClient
    /**
     * Content type for the JSON bodies sent by apply and setPolicy; post sends its empty body with
     * no content type.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** 消息长度上限。 */
    val messageMax = 60

    /**
     * Blank stays blank, anything starting with "http" (including "https") is kept, and other
     * values are appended to BASE_URL with no separator added, e.g. "/a/1.png" becomes BASE_URL +
     * "/a/1.png".
     */
    private fun absoluteUrl(rel: String): String = when {
        rel.isBlank() -> ""
        rel.startsWith("http") -> rel
        else -> apiUrl + rel
    }

    private fun fail(code: Int, body: String): IOException {
        // Uses the server's "detail" text when the body is JSON and has one; otherwise, e.g. a 502
        // with an HTML body, the message falls back to the generic text with the code, "请求失败（HTTP
        // 502）".
        val detail = try { JSONObject(body).optString("detail", "") } catch (e: Exception) { "" }
        return IOException(detail.ifBlank { "请求失败（HTTP $code）" })
    }

    /**
     * Only search uses this mapper; relation defaults to "none" when the server omits it.
     */
    private fun parseUser(o: JSONObject): SearchUser =
        SearchUser(o.optString("uid", ""), o.optString("nickname", ""),
            o.optBoolean("has_avatar", false), absoluteUrl(o.optString("avatar_url", "")),
            o.optString("relation", "none"))

    /**
     * gender and region have defaults, but listFriends always passes values for both.
     */
    data class Friend(
        val uid: String,
        val nickname: String,
        val hasAvatar: Boolean,
        val avatarUrl: String,
        val gender: String = "",
        val region: String = "",
        val since: String,
    )
    data class FriendRequest(
        val id: Long,
        val uid: String,
        val nickname: String,
        val hasAvatar: Boolean,
        val avatarUrl: String,
        val message: String,
        val status: String,
        val createdAt: String,
    )
    data class SearchUser(
        val uid: String,
        val nickname: String,
        val hasAvatar: Boolean,
        val avatarUrl: String,
        val relation: String,
    )
    data class FriendList(
        val items: List<Friend>,
        val pending: Int,
        val policy: String,
    )
    data class RequestList(val items: List<FriendRequest>, val pending: Int)

    suspend fun listFriends(): FriendList = withContext(Dispatchers.IO) {
        val resp = client.newCall(Request.Builder().url("$apiUrl/friends").get().build()).execute()
        // The body must be read before close() releases the response; a null body becomes "",
        // which makes fail fall back to the generic message.
        val body = resp.body?.string() ?: ""; val code = resp.code; resp.close()
        // Status is checked before parsing, because an error body need not be the expected JSON.
        if (code !in 200..299) throw fail(code, body)
        // A 2xx body that is not a JSON object makes this throw JSONException, which is not an
        // IOException.
        val json = JSONObject(body)
        val arr = json.optJSONArray("items") ?: JSONArray()
        val items = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Friend(o.optString("uid", ""), o.optString("nickname", ""),
                o.optBoolean("has_avatar", false), absoluteUrl(o.optString("avatar_url", "")),
                o.optString("gender", ""), o.optString("region", ""), o.optString("since", ""))
        }
        // Without a "policy" field the list reports "all", the same default getPolicy uses.
        FriendList(items, json.optInt("pending", 0), json.optString("policy", "all"))
    }

    /** box：要列出的申请箱，默认 "in"。 */
    suspend fun listRequests(box: String = "in"): RequestList = withContext(Dispatchers.IO) {
        val resp = client.newCall(
            Request.Builder().url("$apiUrl/friends/requests?box=$box").get().build()
        ).execute()
        val body = resp.body?.string() ?: ""; val code = resp.code; resp.close()
        if (code !in 200..299) throw fail(code, body)
        val json = JSONObject(body)
        val arr = json.optJSONArray("items") ?: JSONArray()
        val items = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // A request with no "id" gets 0, which accept, reject and cancel would then put into
            // their URL.
            FriendRequest(o.optLong("id", 0), o.optString("uid", ""),
                o.optString("nickname", ""), o.optBoolean("has_avatar", false),
                absoluteUrl(o.optString("avatar_url", "")), o.optString("message", ""),
                o.optString("status", ""), o.optString("created_at", ""))
        }
        RequestList(items, json.optInt("pending", 0))
    }

    /** 搜人。返回 (匹配用户列表, 服务端返回的 by_phone 标记)。 */
    suspend fun search(q: String): Pair<List<SearchUser>, Boolean> = withContext(Dispatchers.IO) {
        // q is URL-encoded, so "a b" is sent as "a+b"; box in listRequests and uid in remove go
        // into the URL as given.
        val url = "$apiUrl/friends/search?q=" + URLEncoder.encode(q, "UTF-8")
        val resp = client.newCall(Request.Builder().url(url).get().build()).execute()
        val body = resp.body?.string() ?: ""; val code = resp.code; resp.close()
        if (code !in 200..299) throw fail(code, body)
        val json = JSONObject(body)
        val arr = json.optJSONArray("items") ?: JSONArray()
        val items = (0 until arr.length()).map { i -> parseUser(arr.getJSONObject(i)) }
        // by_phone is false when the server omits it.
        items to json.optBoolean("by_phone", false)
    }

    suspend fun apply(toUid: String, message: String = "", viaPhone: String = ""): String = withContext(Dispatchers.IO) {
        // All three fields are always sent, empty strings included.
        val payload = JSONObject().put("to_uid", toUid).put("message", message).put("via_phone", viaPhone)
        val resp = client.newCall(
            Request.Builder().url("$apiUrl/friends/requests").post(payload.toString().toRequestBody(JSON)).build()
        ).execute()
        val body = resp.body?.string() ?: ""; val code = resp.code; resp.close()
        if (code !in 200..299) throw fail(code, body)
        // Returns the server's message, or the default confirmation text when none is given.
        JSONObject(body).optString("message", "申请已发送")
    }

    /**
     * Both delegate to post, so they return Unit and throw the same IOException on a non-2xx
     * status.
     */
    suspend fun accept(reqId: Long) = withContext(Dispatchers.IO) { post("$apiUrl/friends/requests/$reqId/accept") }
    suspend fun reject(reqId: Long) = withContext(Dispatchers.IO) { post("$apiUrl/friends/requests/$reqId/reject") }

    /** 撤回一条好友申请。 */
    suspend fun cancel(reqId: Long) = withContext(Dispatchers.IO) {
        val resp = client.newCall(
            Request.Builder().url("$apiUrl/friends/requests/$reqId").delete().build()
        ).execute()
        val body = resp.body?.string() ?: ""; val code = resp.code; resp.close()
        if (code !in 200..299) throw fail(code, body)
    }

    suspend fun remove(uid: String) = withContext(Dispatchers.IO) {
        // Unfriending is a DELETE on the friend's uid.
        val resp = client.newCall(Request.Builder().url("$apiUrl/friends/$uid").delete().build()).execute()
        val body = resp.body?.string() ?: ""; val code = resp.code; resp.close()
        if (code !in 200..299) throw fail(code, body)
    }

    suspend fun getPolicy(): String = withContext(Dispatchers.IO) {
        val resp = client.newCall(Request.Builder().url("$apiUrl/friends/policy").get().build()).execute()
        val body = resp.body?.string() ?: ""; val code = resp.code; resp.close()
        if (code !in 200..299) throw fail(code, body)
        JSONObject(body).optString("policy", "all")
    }

    suspend fun setPolicy(policy: String): String = withContext(Dispatchers.IO) {
        val resp = client.newCall(
            Request.Builder().url("$apiUrl/friends/policy").post(JSONObject().put("policy", policy).toString().toRequestBody(JSON)).build()
        ).execute()
        val body = resp.body?.string() ?: ""; val code = resp.code; resp.close()
        if (code !in 200..299) throw fail(code, body)
        // Falls back to the requested policy when the response does not echo one.
        JSONObject(body).optString("policy", policy)
    }

    /**
     * Blocking helper with no dispatcher switch of its own; its callers wrap it in
     * withContext(Dispatchers.IO). OkHttp's post() needs a body, hence the zero-length one.
     */
    private fun post(url: String) {
        val resp = client.newCall(Request.Builder().url(url).post(ByteArray(0).toRequestBody()).build()).execute()
        val body = resp.body?.string() ?: ""; val code = resp.code; resp.close()
        if (code !in 200..299) throw fail(code, body)
    }
}
