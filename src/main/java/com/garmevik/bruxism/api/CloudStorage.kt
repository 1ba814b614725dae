/*
 * Uploads recordings, avatars, forum images, forum voice clips and report screenshots in two
 * steps. First an authenticated GET to /upload-url, carrying filename, size and sometimes type,
 * returns JSON with a presigned upload_url. Then the file is streamed to that URL in a PUT whose
 * Content-Length is the size sent in the first step. Every call checks
 * AuthManager.ensureRegistered, runs on Dispatchers.IO, shares one OkHttpClient and reports its
 * outcome as a Result rather than throwing. Audio uploads also wait for the file size to settle
 * and may retry once on a byte-count mismatch; the three forum routes share uploadPostMedia, which
 * is configured by type, limit and extension mapping.
 */
package com.garmevik.bruxism.api

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * 云端存储客户端
 *
 * 使用预签名 URL 方案：
 * 1. 确保设备已注册
 * 2. 向服务器请求上传 URL（携带认证头）
 * 3. App 直接 PUT 文件流到预签名 URL
 */
object CloudStorage {

    /**
     * Read once, when the object is first initialised; every /upload-url request is built from it.
     */
    private val API = BackendConfig.BASE_URL
    private const val TAG = "GARMEVIK_Upload"

    /** 单文件上传上限，超过直接拒绝，避免无意义上传失败 */
    private const val MAX_UPLOAD_BYTES: Long = 800L * 1024 * 1024

    /** 头像图片上限，超过客户端直接拒绝，避免无意义上传失败 */
    private const val MAX_AVATAR_BYTES: Long = 5L * 1024 * 1024  // 5MB

    /**
     * The 600-second write timeout covers PUTs of recordings up to the 800MB limit. The session
     * interceptor sees every call made with this client, including the PUT to the presigned URL.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(600, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .addInterceptor(SessionExpiry.interceptor())
        .build()

    /**
     * 上传音频到云端（携带设备认证头）
     */
    suspend fun upload(
        context: Context,
        fileUri: Uri,
        fileName: String = "recording_${System.currentTimeMillis()}.m4a",
        onProgress: ((Float) -> Unit)? = null
    ): Result<UploadResult> = withContext(Dispatchers.IO) {
        // Any exception, including one rethrown from the retry loop, ends up as Result.failure in
        // the outer catch.
        try {
            // 1. 确保用户已注册
            if (!AuthManager.ensureRegistered(context)) {
                return@withContext Result.failure(Exception("云端服务初始化失败，请检查网络后重试"))
            }

            // 2. 获取文件基础信息
            if (fileUri.scheme == "file") {
                // Only file URIs get this early existence check, so a missing file fails with its
                // name; for content URIs an unreadable file shows up when measureSize returns
                // null.
                val file = fileUri.path?.let { File(it) }
                if (file == null || !file.exists()) {
                    return@withContext Result.failure(Exception("文件不存在: ${file?.name ?: ""}"))
                }
            }
            // measureSize returns null when the path is null or the size lookup throws.
            val firstLength = measureSize(context, fileUri)
                ?: return@withContext Result.failure(Exception("无法读取文件"))
            // 文件可能仍在写入，短轮询确认大小定格
            val length = awaitStableSize(context, fileUri, firstLength)

            // 2b. 单文件上限前置校验：超出直接拒绝
            if (length > MAX_UPLOAD_BYTES) {
                // The check uses the settled length, and the message prints the limit in whole MB:
                // 800 * 1024 * 1024 / (1024 * 1024) = 800.
                return@withContext Result.failure(
                    Exception("录音文件超过 ${MAX_UPLOAD_BYTES / (1024 * 1024)}MB 上限，请分段录音后再上传")
                )
            }

            // 若 PUT 时实际字节数与声明不符，就按最新测得的大小再重传一次
            var sizeForUpload = length
            // Set only when the first attempt hits a size mismatch; it becomes the failure if the
            // loop ends without returning.
            var changedDuringAttempt: Exception? = null
            // There are at most two attempts. Each one asks for a new URL whose size parameter is
            // the current sizeForUpload, so a retry requests a URL for the newly measured size.
            for (attempt in 0..1) {
                // 3. 向服务器请求上传 URL（携带认证头）
                val urlRequestBuilder = Request.Builder()
                    .url(
                        "$API/upload-url".toHttpUrl().newBuilder()
                            .addQueryParameter("filename", fileName)
                            .addQueryParameter("size", sizeForUpload.toString())
                            .build()
                    )
                    .get()
                // Auth headers go only on this request; the later PUT to upload_url carries none.
                AuthManager.applyAuth(urlRequestBuilder, context)

                val urlRequest = urlRequestBuilder.build()
                val urlResponse = client.newCall(urlRequest).execute()

                // The error body is read before the response is closed, because it cannot be read
                // afterwards.
                if (!urlResponse.isSuccessful) {
                    val body = urlResponse.body?.string() ?: ""
                    val code = urlResponse.code
                    urlResponse.close()
                    // The body is parsed separately for each field. A non-JSON body makes
                    // runCatching yield an empty string, so both detail and errCode fall back to
                    // "".
                    val detail = runCatching { JSONObject(body).optString("detail", "") }.getOrDefault("")
                    val errCode = runCatching { JSONObject(body).optString("code", "") }.getOrDefault("")
                    // The upload counts as a quota denial when errCode is quota_exceeded, or when
                    // the status is 429 and detail mentions cloud storage. A 429 with any other
                    // detail becomes a plain failure.
                    val quotaDenied = errCode == "quota_exceeded"
                        || (code == 429 && detail.contains("云端存储"))
                    // QuotaExceededException lets callers tell a quota denial apart from other
                    // failures by its type. When detail is blank, a fixed message is used instead.
                    return@withContext if (quotaDenied) {
                        Result.failure(QuotaExceededException(detail.ifBlank { "云端存储空间已满（3GB 上限），请先清理云端录音后再试" }))
                    } else {
                        // Falls back to the raw body text when the JSON gives no detail.
                        Result.failure(Exception("获取上传URL失败: ${detail.ifBlank { body }}"))
                    }
                }

                // A missing body parses as {}, so getString("upload_url") then throws, and the
                // outer catch turns that into a failure; upload_id is optional and defaults to "".
                val urlJson = JSONObject(urlResponse.body?.string() ?: "{}")
                urlResponse.close()

                val uploadUrl = urlJson.getString("upload_url")
                val uploadId = urlJson.optString("upload_id", "")
                // The first 5% of progress marks that the URL was obtained.
                onProgress?.invoke(0.05f)

                // 4. 逐块 PUT 上传（流式，不占内存）
                //    每次尝试都重新打开输入流，writeTo 读完后关闭该流；
                //    声明长度取本次尝试时的大小。
                val uploadStream = openStream(context, fileUri)
                    ?: return@withContext Result.failure(Exception("无法打开文件"))
                // Captured as a val so the body keeps the size of this attempt even if a mismatch
                // later changes sizeForUpload.
                val declaredSize = sizeForUpload
                // The body streams the file instead of loading it, so memory use stays at one 1MB
                // buffer whatever the file size.
                val uploadBody = object : RequestBody() {
                    override fun contentType() = "audio/mp4".toMediaTypeOrNull()
                    override fun contentLength(): Long = declaredSize
                    override fun writeTo(sink: okio.BufferedSink) {
                        // use closes the stream once writing ends, whether it finishes or throws.
                        uploadStream.use { stream ->
                            val buffer = ByteArray(1024 * 1024)  // 1MB 缓冲
                            var uploaded = 0L
                            var read: Int
                            while (stream.read(buffer).also { n -> read = n } != -1) {
                                sink.write(buffer, 0, read)
                                uploaded += read.toLong()
                                // Maps bytes sent onto 0.05–0.95 of the progress range. For
                                // example, 40MB of a declared 80MB gives 0.05 + 0.5 * 0.90 = 0.50.
                                onProgress?.invoke(0.05f + (uploaded.toFloat() / declaredSize.toFloat()) * 0.90f)
                            }
                        }
                    }
                }

                try {
                    val putRequest = Request.Builder()
                        .url(uploadUrl)
                        .put(uploadBody)
                        .build()
                    val putResponse = client.newCall(putRequest).execute()
                    // Progress is set to 1.0 as soon as a response arrives, before its status is
                    // checked, so this also happens for a rejected PUT.
                    onProgress?.invoke(1.0f)
                    if (!putResponse.isSuccessful) {
                        val errBody = putResponse.body?.string() ?: ""
                        val errCode = putResponse.code
                        putResponse.close()
                        return@withContext Result.failure(Exception("上传失败(${errCode}): $errBody"))
                    }
                    putResponse.close()

                    // uploadId is returned as given, which may be "" when the server sent no
                    // upload_id.
                    return@withContext Result.success(UploadResult(uploadId, fileName))
                } catch (e: Exception) {
                    // 兜底：仅当真的是"实测字节数与声明不符"才重测重传一次（最多 1 次）
                    if (attempt < 1 && isSizeMismatch(e)) {
                        val freshLength = measureSize(context, fileUri)
                        if (freshLength != null && freshLength > 0) sizeForUpload = freshLength
                        changedDuringAttempt = e
                        Log.w(TAG, "上传字节数不符，按最新大小重传一次（${e.message}）")
                    } else {
                        // Other errors, and any error on the second attempt, go to the outer
                        // catch.
                        throw e
                    }
                } finally {
                    // writeTo closes the stream only when the body gets written.
                    runCatching { uploadStream.close() }
                }
            }

            Result.failure(changedDuringAttempt ?: Exception("上传失败"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 测量文件当前字节大小，失败返回 null */
    private fun measureSize(context: Context, fileUri: Uri): Long? = try {
        // For file URIs the size comes from File.length, which is 0 for a file that doesn't exist.
        // For other URIs it is the descriptor's statSize, and the descriptor is closed right
        // after.
        if (fileUri.scheme == "file") {
            fileUri.path?.let { File(it).length() }
        } else {
            context.contentResolver.openFileDescriptor(fileUri, "r")?.use { it.statSize }
        }
    } catch (_: Exception) { null }

    /** 打开文件输入流，失败返回 null */
    private fun openStream(context: Context, fileUri: Uri): InputStream? = try {
        // Returns a new stream on each call, which is why each upload attempt can read the file
        // from the start.
        if (fileUri.scheme == "file") {
            fileUri.path?.let { java.io.FileInputStream(File(it)) }
        } else {
            context.contentResolver.openInputStream(fileUri)
        }
    } catch (_: Exception) { null }

    /**
     * 确认文件大小稳定（用于录音中/刚停止仍在写入的文件）：
     * 每隔 300ms 重测一次，与上次相同或无法测量即返回，最多轮询 4 次。
     */
    private suspend fun awaitStableSize(context: Context, fileUri: Uri, initialLength: Long): Long {
        // Sets a baseline. The loop stops as soon as two readings match, when a reading fails
        // (keeping the last good size), or after 4 changes. For example, 1000 then 1200 then 1200
        // returns 1200 after two 300ms waits.
        var length = initialLength
        var stableCount = 0
        while (stableCount < 4) {
            // There is always at least one 300ms wait, even for a file that has stopped changing.
            delay(300)
            val len = measureSize(context, fileUri) ?: break
            if (len == length) break
            // stableCount counts changes, not matches, so a file that keeps growing is returned at
            // its fifth reading, about 1.2s in, without having settled.
            length = len
            stableCount++
        }
        return length
    }

    /** okhttp 的 fixed-length 流若读到的字节数与声明长度不符，会抛出此异常类型 */
    private fun isSizeMismatch(e: Exception): Boolean =
        e.javaClass.name.endsWith("ProtocolException") ||
            (e.message?.contains("bytes but received") == true)

    /** 根据 Content-Type 取图片文件扩展名 */
    private fun extForMime(mime: String?): String = when (mime?.lowercase()) {
        "image/png" -> ".png"
        "image/webp" -> ".webp"
        else -> ".jpg"
    }

    /**
     * 上传用户自定义头像图片到云端（携带 avatar 类型预签名）。
     *
     * 与 [upload] 同样走"先 GET /upload-url?type=avatar → 再 PUT 直传"两步，
     * 成功后返回服务器给出的 avatar_key。
     */
    suspend fun uploadAvatar(
        context: Context,
        fileUri: Uri
    ): Result<String> = withContext(Dispatchers.IO) {
        // Held here so the catch below can close the stream when a later step throws.
        var opened: InputStream? = null
        // Unlike upload, this runs the size and limit checks on one stream that is already open,
        // and does not retry.
        try {
            if (!AuthManager.ensureRegistered(context)) {
                return@withContext Result.failure(Exception("云端服务初始化失败，请检查网络后重试"))
            }

            // 先取大小与 MIME，用于预签名的 size 参数与文件后缀
            val contentType = context.contentResolver.getType(fileUri)
            val (fileInput, length) = if (fileUri.scheme == "file") {
                // A file URI with no path throws here, and the catch returns that as a failure.
                val file = File(fileUri.path!!)
                if (!file.exists()) return@withContext Result.failure(Exception("文件不存在"))
                Pair(java.io.FileInputStream(file), file.length())
            } else {
                val afd = context.contentResolver.openFileDescriptor(fileUri, "r")
                    ?: return@withContext Result.failure(Exception("无法读取文件"))
                // Only the size is taken from the descriptor, which is closed at once; the data is
                // read from a separate stream opened next.
                val len = afd.use { it.statSize }
                Pair(context.contentResolver.openInputStream(fileUri)
                    ?: return@withContext Result.failure(Exception("无法打开文件")), len)
            }
            // From here on the catch block can close the stream if a later step throws.
            opened = fileInput

            // An empty file is rejected before any network call. A negative statSize also ends up
            // here.
            if (length <= 0L) {
                fileInput.close()
                return@withContext Result.failure(Exception("图片内容为空"))
            }
            // The 5MB limit is 5 * 1024 * 1024 = 5,242,880 bytes. A file exactly that size is
            // accepted.
            if (length > MAX_AVATAR_BYTES) {
                fileInput.close()
                return@withContext Result.failure(Exception("头像图片不能超过 ${MAX_AVATAR_BYTES / (1024 * 1024)}MB"))
            }

            val ext = extForMime(contentType)
            // The timestamp keeps names apart; the extension comes from the MIME type, so a null
            // type gives a .jpg name.
            val fileName = "avatar_${System.currentTimeMillis()}$ext"

            // 1. 向服务器请求头像专用上传 URL（携带 type=avatar）
            val urlRequestBuilder = Request.Builder()
                .url(
                    "$API/upload-url".toHttpUrl().newBuilder()
                        .addQueryParameter("type", "avatar")
                        .addQueryParameter("filename", fileName)
                        .addQueryParameter("size", length.toString())
                        .build()
                )
                .get()
            AuthManager.applyAuth(urlRequestBuilder, context)

            val urlResponse = client.newCall(urlRequestBuilder.build()).execute()
            // Both the response and the still-unread file stream are closed before returning.
            if (!urlResponse.isSuccessful) {
                val body = urlResponse.body?.string() ?: ""
                urlResponse.close()
                fileInput.close()
                return@withContext Result.failure(Exception("获取上传URL失败: $body"))
            }

            val urlJson = JSONObject(urlResponse.body?.string() ?: "{}")
            urlResponse.close()
            val uploadUrl = urlJson.getString("upload_url")
            val avatarKey = urlJson.optString("avatar_key", "")
            // avatar_key is what the caller receives on success, so a missing key fails the upload
            // even though upload_url was present.
            if (avatarKey.isBlank()) {
                fileInput.close()
                return@withContext Result.failure(Exception("服务器未返回头像标识，请重试"))
            }

            // 2. PUT 文件流到预签名 URL
            val mediaType = when (ext) {
                ".png" -> "image/png".toMediaTypeOrNull()
                ".webp" -> "image/webp".toMediaTypeOrNull()
                else -> "image/jpeg".toMediaTypeOrNull()
            }
            val uploadBody = object : RequestBody() {
                override fun contentType() = mediaType
                // Declares the length measured before the URL request, the same value sent as the
                // size parameter.
                override fun contentLength() = length
                override fun writeTo(sink: okio.BufferedSink) {
                    // 256KB chunks; use closes the stream when the body has been written.
                    fileInput.use { stream ->
                        val buffer = ByteArray(256 * 1024)
                        var read: Int
                        while (stream.read(buffer).also { n -> read = n } != -1) {
                            sink.write(buffer, 0, read)
                        }
                    }
                }
            }

            val putRequest = Request.Builder().url(uploadUrl).put(uploadBody).build()
            val putResponse = client.newCall(putRequest).execute()
            // The code and body are read before close. isSuccessful depends only on the status
            // code, so checking it after close is fine.
            val putCode = putResponse.code
            val errBody = putResponse.body?.string() ?: ""
            putResponse.close()
            if (!putResponse.isSuccessful) {
                return@withContext Result.failure(Exception("头像上传失败($putCode): $errBody"))
            }

            Result.success(avatarKey)
        } catch (e: Exception) {
            // Closes the stream if something failed before the PUT consumed it; runCatching
            // ignores errors from closing it twice.
            runCatching { opened?.close() }
            Result.failure(e)
        }
    }

    /**
     * 上传用户论坛图片到云端（type=post_image，≤10MB），返回 media_key。
     * 流程同 [uploadAvatar]：预签名 PUT 直传。
     */
    suspend fun uploadPostImage(
        context: Context,
        fileUri: Uri
    ): Result<String> = uploadPostMedia(
        context, fileUri,
        type = "post_image", maxBytes = 10L * 1024 * 1024,
        mimeToExt = { extForMime(it) },
        extToContentType = { ext ->
            when (ext) {
                ".png" -> "image/png".toMediaTypeOrNull()
                ".webp" -> "image/webp".toMediaTypeOrNull()
                else -> "image/jpeg".toMediaTypeOrNull()
            }
        },
        tooLargeMsg = "图片不能超过 10MB",
        emptyMsg = "图片内容为空",
        failMsg = "图片上传失败"
    )

    /** 上传用户论坛一段语音（type=post_voice，≤5MB），返回 media_key */
    suspend fun uploadPostVoice(
        context: Context,
        fileUri: Uri
    ): Result<String> = uploadPostMedia(
        context, fileUri,
        type = "post_voice", maxBytes = 5L * 1024 * 1024,
        mimeToExt = { mime -> if (mime?.lowercase() == "audio/mpeg") ".mp3" else ".m4a" },
        extToContentType = { ext ->
            if (ext == ".mp3") "audio/mpeg".toMediaTypeOrNull() else "audio/mp4".toMediaTypeOrNull()
        },
        tooLargeMsg = "语音不能超过 5MB",
        emptyMsg = "语音内容为空",
        failMsg = "语音上传失败"
    )

    /** 上传用户举报用的论坛内容截图（type=report_image，≤10MB），返回 media_key */
    suspend fun uploadReportImage(
        context: Context,
        fileUri: Uri
    ): Result<String> = uploadPostMedia(
        context, fileUri,
        type = "report_image", maxBytes = 10L * 1024 * 1024,
        mimeToExt = { extForMime(it) },
        extToContentType = { ext ->
            when (ext) {
                ".png" -> "image/png".toMediaTypeOrNull()
                ".webp" -> "image/webp".toMediaTypeOrNull()
                else -> "image/jpeg".toMediaTypeOrNull()
            }
        },
        tooLargeMsg = "截图不能超过 10MB",
        emptyMsg = "截图内容为空",
        failMsg = "截图上传失败"
    )

    /**
     * 论坛媒体上传通用流程（图片/语音/举报截图共用）：预签名 PUT 直传，返回 media_key。
     * 文件名前缀取 type 去掉 "post_" 前缀后的部分。
     */
    private suspend fun uploadPostMedia(
        context: Context,
        fileUri: Uri,
        type: String,
        maxBytes: Long,
        mimeToExt: (String?) -> String,
        extToContentType: (String) -> MediaType?,
        tooLargeMsg: String,
        emptyMsg: String,
        failMsg: String
    ): Result<String> = withContext(Dispatchers.IO) {
        // Held here so the catch below can close the stream when a later step throws.
        var opened: InputStream? = null
        // Follows the same steps as uploadAvatar. The caller sets the type, the size limit, the
        // extension and content-type mapping, and the messages.
        try {
            if (!AuthManager.ensureRegistered(context)) {
                return@withContext Result.failure(Exception("云端服务初始化失败，请检查网络后重试"))
            }

            val contentType = context.contentResolver.getType(fileUri)
            val (fileInput, length) = if (fileUri.scheme == "file") {
                // A file URI with no path throws, and the catch returns that as a failure.
                val file = File(fileUri.path!!)
                if (!file.exists()) return@withContext Result.failure(Exception("文件不存在"))
                Pair(java.io.FileInputStream(file), file.length())
            } else {
                val afd = context.contentResolver.openFileDescriptor(fileUri, "r")
                    ?: return@withContext Result.failure(Exception("无法读取文件"))
                // Only the size is taken from the descriptor; the data comes from a separate
                // stream.
                val len = afd.use { it.statSize }
                Pair(context.contentResolver.openInputStream(fileUri)
                    ?: return@withContext Result.failure(Exception("无法打开文件")), len)
            }
            // Lets the catch close the stream if a later step throws.
            opened = fileInput

            // This check comes before the limit check, so a negative statSize is reported with
            // emptyMsg.
            if (length <= 0L) { fileInput.close(); return@withContext Result.failure(Exception(emptyMsg)) }
            if (length > maxBytes) { fileInput.close(); return@withContext Result.failure(Exception(tooLargeMsg)) }

            val ext = mimeToExt(contentType)
            // removePrefix strips only a leading "post_". For example, post_voice gives
            // voice_<millis>.m4a, while report_image stays report_image_<millis>.png.
            val fileName = "${type.removePrefix("post_")}_${System.currentTimeMillis()}$ext"

            // 1. 预签名
            val urlRequestBuilder = Request.Builder()
                .url(
                    "$API/upload-url".toHttpUrl().newBuilder()
                        .addQueryParameter("type", type)
                        .addQueryParameter("filename", fileName)
                        .addQueryParameter("size", length.toString())
                        .build()
                )
                .get()
            AuthManager.applyAuth(urlRequestBuilder, context)

            val urlResponse = client.newCall(urlRequestBuilder.build()).execute()
            if (!urlResponse.isSuccessful) {
                val body = urlResponse.body?.string() ?: ""
                urlResponse.close()
                fileInput.close()
                return@withContext Result.failure(Exception("获取上传URL失败: $body"))
            }

            val urlJson = JSONObject(urlResponse.body?.string() ?: "{}")
            urlResponse.close()
            val uploadUrl = urlJson.getString("upload_url")
            // media_key is the return value, so an empty key fails even though the URL was issued.
            val mediaKey = urlJson.optString("media_key", "")
            if (mediaKey.isBlank()) {
                fileInput.close()
                return@withContext Result.failure(Exception("服务器未返回媒体标识，请重试"))
            }

            // 2. PUT 直传
            val mediaType = extToContentType(ext)
            // Streams in 256KB chunks under the length sent in the URL request; use closes the
            // stream after writing.
            val uploadBody = object : RequestBody() {
                override fun contentType() = mediaType
                override fun contentLength() = length
                override fun writeTo(sink: okio.BufferedSink) {
                    fileInput.use { stream ->
                        val buffer = ByteArray(256 * 1024)
                        var read: Int
                        while (stream.read(buffer).also { n -> read = n } != -1) {
                            sink.write(buffer, 0, read)
                        }
                    }
                }
            }

            // Only the presigned URL is used here; no auth headers are added.
            val putResponse = client.newCall(Request.Builder().url(uploadUrl).put(uploadBody).build()).execute()
            val putCode = putResponse.code
            val errBody = putResponse.body?.string() ?: ""
            putResponse.close()
            // isSuccessful reads the status code kept on the response, so it is valid after close;
            // failMsg prefixes the code and body.
            if (!putResponse.isSuccessful) {
                return@withContext Result.failure(Exception("$failMsg($putCode): $errBody"))
            }

            Result.success(mediaKey)
        } catch (e: Exception) {
            runCatching { opened?.close() }
            Result.failure(e)
        }
    }

    /**
     * 配额不足异常：用类型区分于普通失败。
     * 服务器返回 code=quota_exceeded，或 HTTP 429 且提示云端存储时返回。
     */
    class QuotaExceededException(message: String) : IOException(message)

    /**
     * Returned only by upload. uploadId may be an empty string when the server's JSON has no
     * upload_id.
     */
    data class UploadResult(
        val uploadId: String,
        val filename: String
    )
}
