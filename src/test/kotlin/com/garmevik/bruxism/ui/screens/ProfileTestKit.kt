package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.garmevik.bruxism.TestBackend
import com.garmevik.bruxism.api.AuthManager
import com.garmevik.bruxism.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

typealias Rule = AndroidComposeTestRule<ActivityScenarioRule<ComponentActivity>, ComponentActivity>

/** Effects resume on the main thread as in the app (its toasts need the main looper). */
@OptIn(ExperimentalTestApi::class)
fun mainRule() = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)

fun newPhone() = "139" + (10_000_000..99_999_999).random()

/** Logs [phone] in through the app's AuthManager (the stand-in's SMS code). */
fun login(ctx: Context, phone: String = newPhone()): String = runBlocking {
    AuthManager.sendSmsCode(ctx, phone)
    check(AuthManager.login(ctx, phone, TestBackend.smsCode(phone)).success)
    phone
}

/** The answer WeChat's app sends to WXEntryActivity after an auth request (state as sendAuth stores it). */
fun wxAnswer(ctx: Context, code: String?, errCode: Int = 0) {
    ctx.getSharedPreferences("garmevik_wechat", 0).edit().putString("auth_state", "s")
        .putLong("auth_state_at", System.currentTimeMillis()).commit()
    val b = Bundle().also { SendAuth.Resp().apply { this.code = code; state = "s"; this.errCode = errCode }.toBundle(it) }
    val pkg = "com.tencent.mm"
    val intent = Intent(ctx, WXEntryActivity::class.java).putExtras(b)
        .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", "c")
        .putExtra("_mmessage_sdkVersion", 1).putExtra("_mmessage_appPackage", pkg)
        .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a("c", 1, pkg))
    Robolectric.buildActivity(WXEntryActivity::class.java, intent).create()
}

fun ComposeTestRule.click(text: String) = onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

/** Waits for [cond], running what the app's coroutines posted to the (paused) main looper meanwhile. */
fun Rule.until(cond: () -> Boolean) = waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

fun Rule.waitText(text: String, substring: Boolean = false) =
    until { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** On the login screen (or the bind dialog): agree if asked, get the code for [phone], enter it. */
fun ComposeTestRule.enterPhoneAndCode(phone: String, agree: Boolean = true) {
    if (agree) click("我已阅读并同意")
    onNodeWithText("手机号").performTextClearance()
    onNodeWithText("手机号").performTextInput(phone)
    ShadowToast.reset()
    click("获取验证码")
    until { ShadowToast.getTextOfLatestToast() == "验证码已发送，请查收短信" }
    onNodeWithText("验证码").performTextClearance()
    onNodeWithText("验证码").performTextInput(TestBackend.smsCode(phone))
}
