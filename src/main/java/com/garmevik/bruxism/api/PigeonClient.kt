/*
 * Wraps the forum backend's post, comment, like, favorite, reward, voice-like and report endpoints
 * as suspend functions that do blocking OkHttp calls on Dispatchers.IO. Each call builds a request
 * under BackendConfig.BASE_URL, reads the body text and status, and closes the response. It then
 * either turns a non-2xx status into an exception through fail or parses the JSON. Posts and
 * comments are parsed by parsePost and parseComment, which both use parseAuthor, and every media
 * path goes through absoluteUrl. The three endpoints that only POST a JSON object and read fields
 * back share postJson.
 */
package com.garmevik.bruxism.api

import android.content.Context
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 论坛后端客户端（/posts 系列接口）。
 *
 * 媒体以相对路径返回，这里统一补全成绝对 URL（[apiUrl] + 路径），
 * 调用方直接按网络地址加载即可。
 *
 * 失败统一抛 [IOException]；服务端返回 code=need_phone 时抛 [NeedPhoneException]。
 */
class PigeonClient(context: Context) {
    /**
     * Used both as the prefix of every endpoint URL and as the prefix that absoluteUrl puts on
     * relative media paths.
     */
    private val apiUrl = BackendConfig.BASE_URL

    // 复用通用客户端的 OkHttp 实例。
    private val client: OkHttpClient = BruxismClient(context).httpClient

    /**
     * Content type for every JSON request body. setLike's empty POST body is built without it.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** 举报理由选项。 */
    val reportReasons = listOf("垃圾广告", "色情低俗", "政治敏感", "暴力血腥", "诈骗欺诈", "人身攻击", "侵犯隐私", "其他")

    // ---- 数据模型 ----

    data class Author(val uid: String, val nickname: String, val hasAvatar: Boolean, val avatarUrl: String)

    /**
     * Built only by parsePost, which substitutes 0, false or an empty string for any key the
     * server omits.
     */
    data class Post(
        val id: Long,
        val uid: String,
        val text: String,
        /** 已补全为绝对路径的图片 URL。 */
        val images: List<String>,
        /** 已补全的语音 URL；无语音为空串。 */
        val voiceUrl: String,
        val voiceDuration: Int,
        val likeCount: Int,
        val commentCount: Int,
        /** 当前用户是否已赞。 */
        val liked: Boolean,
        val createdAt: String,
        val ipRegion: String,
        val author: Author
    )

    data class Comment(
        val id: Long,
        val postId: Long,
        val uid: String,
        val content: String,
        val createdAt: String,
        val ipRegion: String,
        val author: Author
    )

    /**
     * hasMore comes from has_more and is false when that key is absent.
     */
    data class Feed(val items: List<Post>, val hasMore: Boolean)

    /**
     * Extends IOException, so a caller that wants to tell it apart must catch it before a plain
     * IOException handler.
     */
    class NeedPhoneException(message: String) : IOException(message)

    // ---- 帖子 / 评论读写 ----

    /** 广场列表。beforeId=0 取最新。 */
    suspend fun listPosts(beforeId: Long = 0, limit: Int = 20): Feed = withContext(Dispatchers.IO) {
        // For example, beforeId=0 and limit=20 give "/posts?limit=20", while beforeId=57 adds
        // "&before_id=57". A negative beforeId is treated like 0.
        val url = "$apiUrl/posts?limit=$limit" + if (beforeId > 0) "&before_id=$beforeId" else ""
        val req = Request.Builder().url(url).get().build()
        val resp = client.newCall(req).execute()
        // The body is read before close because it cannot be read afterwards. A missing body
        // becomes "", which fail then reports by HTTP status alone.
        val text = resp.body?.string().orEmpty()
        val code = resp.code
        resp.close()
        if (code !in 200..299) throw fail(code, text)
        val json = JSONObject(text)
        // A response without items yields an empty feed rather than an error.
        val arr = json.optJSONArray("items") ?: JSONArray()
        val items = (0 until arr.length()).map { parsePost(arr.getJSONObject(it)) }
        Feed(items, json.optBoolean("has_more", false))
    }

    /** 单贴详情。 */
    suspend fun getPost(postId: Long): Post = withContext(Dispatchers.IO) {
        val req = Request.Builder().url("$apiUrl/posts/$postId").get().build()
        val resp = client.newCall(req).execute()
        val text = resp.body?.string().orEmpty()
        val code = resp.code
        resp.close()
        if (code !in 200..299) throw fail(code, text)
        // Unlike the opt lookups, getJSONObject throws if the "post" key is missing from a 2xx
        // response.
        parsePost(JSONObject(text).getJSONObject("post"))
    }

    /** 发帖。 */
    suspend fun createPost(
        text: String = "",
        imageKeys: List<String> = emptyList(),
        voiceKey: String = "",
        voiceDuration: Int = 0
    ): Post = withContext(Dispatchers.IO) {
        // Keys are sent exactly as given, and empty defaults still produce an empty array and
        // empty strings in the body.
        val imgs = JSONArray().apply { imageKeys.forEach { put(it) } }
        val body = JSONObject()
            .put("text", text)
            .put("image_keys", imgs)
            .put("voice_key", voiceKey)
            .put("voice_duration", voiceDuration)
            .toString()
        val req = Request.Builder()
            .url("$apiUrl/posts")
            .post(body.toRequestBody(JSON))
            .build()
        val resp = client.newCall(req).execute()
        val respText = resp.body?.string().orEmpty()
        val respCode = resp.code
        resp.close()
        if (respCode !in 200..299) throw fail(respCode, respText)
        // The created post comes back from the server, so its media URLs are made absolute just
        // like feed items.
        parsePost(JSONObject(respText).getJSONObject("post"))
    }

    /** 点赞 / 取消点赞。返回服务端最新的 (liked, likeCount)。 */
    suspend fun setLike(postId: Long, like: Boolean): Pair<Boolean, Int> = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url("$apiUrl/posts/$postId/like")
        // Liking POSTs an empty body and unliking DELETEs the same path.
        val req = if (like) builder.post(ByteArray(0).toRequestBody()).build() else builder.delete().build()
        val resp = client.newCall(req).execute()
        val text = resp.body?.string().orEmpty()
        val code = resp.code
        resp.close()
        if (code !in 200..299) throw fail(code, text)
        val json = JSONObject(text)
        // If the server omits liked, the requested state is assumed. A missing like_count reads as
        // 0.
        json.optBoolean("liked", like) to json.optInt("like_count", 0)
    }

    /** 某贴的评论列表。 */
    suspend fun listComments(postId: Long): List<Comment> = withContext(Dispatchers.IO) {
        val req = Request.Builder().url("$apiUrl/posts/$postId/comments").get().build()
        val resp = client.newCall(req).execute()
        val text = resp.body?.string().orEmpty()
        val code = resp.code
        resp.close()
        if (code !in 200..299) throw fail(code, text)
        // A missing items array gives an empty list.
        val arr = JSONObject(text).optJSONArray("items") ?: JSONArray()
        (0 until arr.length()).map { parseComment(arr.getJSONObject(it)) }
    }

    /** 评论。 */
    suspend fun addComment(postId: Long, content: String): Comment = withContext(Dispatchers.IO) {
        val body = JSONObject().put("content", content).toString()
        val req = Request.Builder()
            .url("$apiUrl/posts/$postId/comments")
            .post(body.toRequestBody(JSON))
            .build()
        val resp = client.newCall(req).execute()
        val text = resp.body?.string().orEmpty()
        val code = resp.code
        resp.close()
        if (code !in 200..299) throw fail(code, text)
        // The "comment" key is required, and getJSONObject throws without it.
        parseComment(JSONObject(text).getJSONObject("comment"))
    }

    /** 删除己贴。 */
    suspend fun deletePost(postId: Long) = withContext(Dispatchers.IO) {
        val req = Request.Builder().url("$apiUrl/posts/$postId").delete().build()
        val resp = client.newCall(req).execute()
        val text = resp.body?.string().orEmpty()
        val code = resp.code
        resp.close()
        // The body is read only so that fail can report its message. A success returns nothing.
        if (code !in 200..299) throw fail(code, text)
    }

    /** 删除己评论。 */
    suspend fun deleteComment(postId: Long, commentId: Long) = withContext(Dispatchers.IO) {
        val req = Request.Builder().url("$apiUrl/posts/$postId/comments/$commentId").delete().build()
        val resp = client.newCall(req).execute()
        val text = resp.body?.string().orEmpty()
        val code = resp.code
        resp.close()
        if (code !in 200..299) throw fail(code, text)
    }

    // ---- 收藏 / 打赏 / 语音点赞 ----

    /** 收藏 / 取消收藏（服务端切换）。返回服务端最新的 (favorited, favoriteCount)。 */
    suspend fun favorite(post: Post): Pair<Boolean, Int> = withContext(Dispatchers.IO) {
        // Only post.id is used. An empty JSON object is sent, and the server decides the new
        // state.
        val json = postJson("$apiUrl/posts/${post.id}/favorite", JSONObject())
        json.optBoolean("favorited", false) to json.optInt("favorite_count", 0)
    }

    /** 打赏。返回该贴的打赏次数。 */
    suspend fun reward(postId: Long, amount: Int): Int = withContext(Dispatchers.IO) {
        // The amount is sent unchecked, and reward_count defaults to 0 when absent.
        postJson("$apiUrl/posts/$postId/reward", JSONObject().put("amount", amount)).optInt("reward_count", 0)
    }

    /** 语音点赞（服务端切换）。返回语音点赞数。 */
    suspend fun toggleVoiceLike(post: Post): Int = withContext(Dispatchers.IO) {
        // An empty JSON object is sent, and a missing voice_like_count reads as 0.
        postJson("$apiUrl/posts/${post.id}/voice-like", JSONObject()).optInt("voice_like_count", 0)
    }

    /**
     * Blocking and not switched to Dispatchers.IO itself, so it relies on its callers'
     * withContext.
     */
    private fun postJson(url: String, body: JSONObject): JSONObject {
        val req = Request.Builder().url(url).post(body.toString().toRequestBody(JSON)).build()
        val resp = client.newCall(req).execute()
        val text = resp.body?.string().orEmpty()
        val code = resp.code
        resp.close()
        if (code !in 200..299) throw fail(code, text)
        return JSONObject(text)
    }

    // ---- 举报 ----

    /** 举报，imageKeys 为可选截图的 key。返回举报单号。 */
    suspend fun report(
        targetType: String,
        targetId: String,
        reason: String,
        detail: String = "",
        imageKeys: List<String> = emptyList()
    ): String = withContext(Dispatchers.IO) {
        // Screenshot keys go into a JSON array, which is empty when none are given.
        val keys = JSONArray().apply { imageKeys.forEach { put(it) } }
        val body = JSONObject()
            .put("target_type", targetType)
            .put("target_id", targetId)
            .put("reason", reason)
            .put("detail", detail)
            .put("image_keys", keys)
            .toString()
        val req = Request.Builder()
            .url("$apiUrl/reports")
            .post(body.toRequestBody(JSON))
            .build()
        val resp = client.newCall(req).execute()
        val text = resp.body?.string().orEmpty()
        val code = resp.code
        resp.close()
        if (code !in 200..299) throw fail(code, text)
        // A 2xx response without report_no yields "".
        JSONObject(text).optString("report_no", "")
    }

    // ---- 解析 ----

    private fun absoluteUrl(rel: String): String = when {
        // A blank path maps to "", which keeps Post.voiceUrl empty for posts without voice.
        rel.isBlank() -> ""
        // Any value starting with "http", including "https", is kept as-is. A path such as
        // "/m/a.jpg" becomes apiUrl + "/m/a.jpg", with no slash inserted between them.
        rel.startsWith("http") -> rel
        else -> "$apiUrl$rel"
    }

    private fun parseAuthor(o: JSONObject): Author {
        // A missing author object produces an Author whose fields are all empty or false.
        val a = o.optJSONObject("author") ?: JSONObject()
        return Author(
            uid = a.optString("uid", ""),
            nickname = a.optString("nickname", ""),
            hasAvatar = a.optBoolean("has_avatar", false),
            avatarUrl = absoluteUrl(a.optString("avatar_url", ""))
        )
    }

    private fun parsePost(o: JSONObject): Post {
        // Each image path is made absolute into a scratch array, then copied out as a List. A post
        // without images gets an empty list.
        val imgsArr = JSONArray()
        o.optJSONArray("images")?.let { arr ->
            for (i in 0 until arr.length()) imgsArr.put(absoluteUrl(arr.optString(i)))
        }
        return Post(
            id = o.optLong("id", 0),
            uid = o.optString("uid", ""),
            text = o.optString("text", ""),
            images = (0 until imgsArr.length()).map { imgsArr.optString(it) },
            voiceUrl = absoluteUrl(o.optString("voice", "")),
            voiceDuration = o.optInt("voice_duration", 0),
            likeCount = o.optInt("like_count", 0),
            commentCount = o.optInt("comment_count", 0),
            liked = o.optBoolean("liked", false),
            createdAt = o.optString("created_at", ""),
            ipRegion = o.optString("ip_region", ""),
            author = parseAuthor(o)
        )
    }

    /**
     * The author is read from the comment object's own "author" key, the same way as for posts.
     */
    private fun parseComment(o: JSONObject) = Comment(
        id = o.optLong("id", 0),
        postId = o.optLong("post_id", 0),
        uid = o.optString("uid", ""),
        content = o.optString("content", ""),
        createdAt = o.optString("created_at", ""),
        ipRegion = o.optString("ip_region", ""),
        author = parseAuthor(o)
    )

    /**
     * Builds the exception rather than throwing it, so every caller writes throw fail(...).
     */
    private fun fail(code: Int, body: String): IOException {
        var detail = ""
        var errCode = ""
        // A body that is not JSON, such as an HTML error page, leaves detail and errCode empty.
        try {
            val j = JSONObject(body)
            detail = j.optString("detail", "")
            errCode = j.optString("code", "")
        } catch (_: Exception) {
        }
        // need_phone is checked regardless of HTTP status. For example, a 500 with no JSON body
        // gives IOException("请求失败（HTTP 500）"), and code need_phone with a blank detail gives
        // NeedPhoneException with the default bind-phone message.
        return when {
            errCode == "need_phone" ->
                NeedPhoneException(detail.ifBlank { "发布内容前请先绑定手机号" })
            else ->
                IOException(detail.ifBlank { "请求失败（HTTP $code）" })
        }
    }
}
