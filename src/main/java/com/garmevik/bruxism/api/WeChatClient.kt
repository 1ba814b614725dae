/*
 * Wraps the WeChat Open SDK for login and image sharing. A single lazily created, registered
 * `IWXAPI` instance is reused by every call. `sendAuth` stores a random one-time state with its
 * issue time, then sends the login request. The SDK's response must later be handed to `onResp`:
 * login responses are checked against that stored state and published on `authResults`, and any
 * other response is published on `shareResults`. `shareImage` re-encodes the PNG as JPEG to fit
 * the size budgets before sending.
 */
package com.garmevik.bruxism.api

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.ByteArrayOutputStream
import java.util.UUID

import kotlin.jvm.Volatile

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * 微信开放平台精简客户端（登录 + 朋友圈/好友分享）。
 */
object WeChatClient {
    const val APP_ID = "YOUR_WECHAT_APP_ID"

    private const val TAG = "GARMEVIK_WeChat"
    private const val PREFS = "garmevik_wechat"
    private const val KEY_STATE = "auth_state"
    private const val KEY_STATE_AT = "auth_state_at"
    private const val STATE_TTL_MS = 600_000L
    private const val OUTCOME_TTL_MS = 120_000L

    @Volatile
    private var api: IWXAPI? = null

    /**
     * Outcomes are replayed to later collectors, so `isStale` lets them ignore old ones. For
     * example, `at` = 1000 and now = 121001 gives 120001 > 120000, which is stale.
     */
    data class AuthOutcome(val code: String?, val errCode: Int, val at: Long = System.currentTimeMillis()) {
        val isStale: Boolean get() = System.currentTimeMillis() - at > OUTCOME_TTL_MS
    }
    data class ShareOutcome(val errCode: Int, val at: Long = System.currentTimeMillis()) {
        val isStale: Boolean get() = System.currentTimeMillis() - at > OUTCOME_TTL_MS
    }

    /**
     * With `replay` = 1, a collector that subscribes after the callback still receives the latest
     * outcome, and it keeps receiving it until a newer one replaces it.
     */
    private val _authResults = MutableSharedFlow<AuthOutcome>(
        replay = 1,
        extraBufferCapacity = 0,
    )
    val authResults: SharedFlow<AuthOutcome> = _authResults

    private val _shareResults = MutableSharedFlow<ShareOutcome>(
        replay = 1,
        extraBufferCapacity = 0,
    )
    val shareResults: SharedFlow<ShareOutcome> = _shareResults

    /**
     * Uses the application context so the cached instance holds no reference to an Activity.
     * Returns null if creation or registration throws.
     */
    fun api(context: Context): IWXAPI? {
        api?.let { return it }
        return try {
            val wxApi = WXAPIFactory.createWXAPI(context.applicationContext, APP_ID, true).apply {
                registerApp(APP_ID)
            }
            api = wxApi
            wxApi
        } catch (e: Exception) {
            Log.w(TAG, "初始化微信 SDK 失败: ${e.message}")
            null
        }
    }

    /**
     * Requires WeChat to be installed and to report a positive API level. Any exception thrown
     * while checking counts as unavailable.
     */
    fun isAvailable(context: Context): Boolean = runCatching {
        val wxApi = api(context) ?: return@runCatching false
        wxApi.isWXAppInstalled && wxApi.wxAppSupportAPI > 0
    }.getOrDefault(false)

    // TIMELINE_SUPPORTED_SDK_INT: lowest WeChat SDK API level that supports timeline sharing
    fun canShareTimeline(context: Context): Boolean = runCatching {
        val wxApi = api(context) ?: return@runCatching false
        wxApi.isWXAppInstalled && wxApi.wxAppSupportAPI >= Build.TIMELINE_SUPPORTED_SDK_INT
    }.getOrDefault(false)

    /**
     * Returns the result of `sendReq`. It returns false when WeChat is unusable or any step
     * throws.
     */
    fun sendAuth(context: Context): Boolean {
        val wxApi = api(context) ?: return false
        if (!wxApi.isWXAppInstalled || wxApi.wxAppSupportAPI <= 0) return false
        return try {
            // Produces 32 hex characters, because the UUID's dashes are stripped.
            val state = UUID.randomUUID().toString().replace("-", "")
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_STATE, state)
                .putLong(KEY_STATE_AT, System.currentTimeMillis())
                .apply()
            val req = SendAuth.Req().apply {
                scope = "snsapi_userinfo"
                this.state = state
            }
            wxApi.sendReq(req)
        } catch (e: Exception) {
            Log.w(TAG, "发起微信登录失败: ${e.message}")
            false
        }
    }

    fun onResp(context: Context, resp: BaseResp) {
        if (resp is SendAuth.Resp) {
            val code = resp.code
            // `&&` short-circuits, so `consumeState` runs, and clears the stored state, only when
            // the response reports success and a non-blank code.
            val stateOk = resp.errCode == BaseResp.ErrCode.ERR_OK &&
                !code.isNullOrBlank() &&
                consumeState(context, resp.state)
            if (stateOk) {
                _authResults.tryEmit(AuthOutcome(code, resp.errCode))
            } else {
                Log.w(TAG, "微信登录回调未通过校验 errCode=${resp.errCode}")
                // A rejected or cancelled login still emits an outcome with a null code, so
                // collectors always learn the result.
                _authResults.tryEmit(AuthOutcome(null, resp.errCode))
            }
        } else {
            _shareResults.tryEmit(ShareOutcome(resp.errCode))
        }
    }

    /**
     * Removes the stored state before comparing it, so a given state can match at most once. A
     * state is rejected once more than 600000 ms have passed since it was issued.
     */
    private fun consumeState(context: Context, state: String?): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val expected = prefs.getString(KEY_STATE, null)
        val issuedAt = prefs.getLong(KEY_STATE_AT, 0L)
        prefs.edit().remove(KEY_STATE).remove(KEY_STATE_AT).apply()
        if (expected.isNullOrBlank() || state.isNullOrBlank()) return false
        if (System.currentTimeMillis() - issuedAt > STATE_TTL_MS) return false
        return expected == state
    }

    /**
     * Byte limits for the thumbnail and for the full shared image.
     */
    private const val THUMB_MAX_BYTES = 32 * 1024
    private const val SHARE_IMAGE_MAX_BYTES = 512 * 1024

    fun shareImage(
        context: Context,
        pngBytes: ByteArray,
        title: String,
        scene: Int, // SendMessageToWX.Req.WXSceneSession / WXSceneTimeline
    ): Boolean {
        val wxApi = api(context) ?: return false
        if (!wxApi.isWXAppInstalled || wxApi.wxAppSupportAPI <= 0) return false
        // Timeline sharing also needs WeChat's API level to reach the timeline minimum.
        if (scene == SendMessageToWX.Req.WXSceneTimeline &&
            wxApi.wxAppSupportAPI < Build.TIMELINE_SUPPORTED_SDK_INT
        ) return false
        return try {
            // Undecodable bytes make `decodeByteArray` return null, and the method then returns
            // false.
            val original = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.size) ?: return false
            // Both encodings are made from the full-size original before it is recycled.
            val imageBytes = compressTo(original, SHARE_IMAGE_MAX_BYTES)
            val thumbBytes = compressTo(original, THUMB_MAX_BYTES)
            original.recycle()

            val media = WXMediaMessage().apply {
                mediaObject = WXImageObject(imageBytes)
                this.title = title
                description = "整夜磨牙监测报告 · 牙夜静"
                thumbData = thumbBytes
            }
            val req = SendMessageToWX.Req().apply {
                // Tags the request with the current millisecond time.
                transaction = "yayejing_share_${System.currentTimeMillis()}"
                message = media
                this.scene = scene
            }
            wxApi.sendReq(req)
        } catch (e: Exception) {
            Log.w(TAG, "分享到微信失败: ${e.message}")
            false
        }
    }

    /**
     * Tries each scale divisor and JPEG quality pair in order and returns the first encoding
     * within `maxBytes`. If no pair fits, it returns the last attempt (1/16 scale, quality 30)
     * whatever its size. For example, a 1080×2400 image at divisor 4 is encoded at 270×600.
     */
    private fun compressTo(src: Bitmap, maxBytes: Int): ByteArray {
        var current: ByteArray = ByteArray(0)
        for ((scaleDown, quality) in listOf(
            1 to 85, 1 to 70, 1 to 55,
            2 to 80, 2 to 60,
            4 to 60, 4 to 40,
            8 to 40,
            16 to 30,
        )) {
            val scaled = if (scaleDown == 1) src else Bitmap.createScaledBitmap(
                src,
                (src.width / scaleDown).coerceAtLeast(1),
                (src.height / scaleDown).coerceAtLeast(1),
                true,
            )
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
            // Recycles only the scaled copies; `src` stays with the caller, which recycles it.
            if (scaled !== src) scaled.recycle()
            current = out.toByteArray()
            if (current.size <= maxBytes) return current
        }
        return current
    }
}
