/*
 * Checks the profile screen against the test backend. Each test logs in a random phone user
 * through the kit helpers, then shows ProfileScreen with a new view model via show(). Results are
 * read where they land: the session stored by AuthManager, Robolectric's shadows for started
 * activities, toasts and alarms, or raw HTTP calls to the backend. WeChat replies are simulated
 * with wxAnswer.
 */
package com.garmevik.bruxism.ui.screens

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.garmevik.bruxism.BruxismViewModel
import com.garmevik.bruxism.TestBackend
import com.garmevik.bruxism.api.AuthManager
import com.garmevik.bruxism.api.FriendClient
import com.garmevik.bruxism.ui.components.BindPhoneDialog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// The WeChat SDK's classes carry no stack map frames: instrumenting them computes the frames.
@Config(instrumentedPackages = ["com.tencent.mm.opensdk"])
@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule val rule = mainRule()
    private val ctx get() = rule.activity

    /**
     * Each call builds a new view model, so the screen starts from whatever AuthManager holds at
     * that moment.
     */
    private fun show() = BruxismViewModel(ctx.application).let { vm -> rule.setContent { ProfileScreen(vm) } }

    @Test fun editsProfileThenLogsOutRevokingTheToken() {
        val phone = login(ctx)
        show()
        // The default nickname is 用户 plus the last four digits of the phone.
        rule.onNodeWithText("用户" + phone.takeLast(4)).performClick()
        rule.onNodeWithText("昵称").performTextClearance()
        rule.onNodeWithText("昵称").performTextInput("小明")
        rule.click("保存")
        rule.waitText("小明")
        rule.click("性别")
        rule.click("女")
        // Gender is confirmed from the stored session, where picking 女 must have written female.
        rule.until { AuthManager.getUserSession(ctx)?.gender == "female" }
        rule.click("地区")
        rule.click("北京")
        rule.waitText("北京")
        rule.onNodeWithText("女").assertExists()

        val img = File(ctx.cacheDir, "a.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        rule.onNodeWithContentDescription("默认头像").performClick()
        // The avatar click starts an activity for result. Robolectric records that intent, and
        // receiveResult answers it with the file's URI.
        val pick = shadowOf(ctx).nextStartedActivityForResult.intent
        shadowOf(ctx).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(img)))
        rule.until { AuthManager.getUserSession(ctx)?.hasAvatar == true }
        rule.onNodeWithContentDescription("头像").assertExists()
        // The uploaded avatar must come back byte for byte from its URL.
        assertArrayEquals(img.readBytes(), URL(AuthManager.getUserSession(ctx)!!.avatarUrl).readBytes())

        val token = AuthManager.getToken(ctx)
        rule.click("退出登录")
        rule.click("退出")
        rule.waitText("未登录")
        // After logout the old bearer token must be refused with 401. This shows the server
        // revoked the token, not just that the app forgot it.
        val c = URL("${TestBackend.url}/api/auth/wechat/status").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.setRequestProperty("Authorization", "Bearer $token")
        assertEquals(401, c.responseCode)
    }

    @Test fun bindsShowsAndUnbindsWeChat() {
        val phone = login(ctx)
        show()
        rule.click("微信")
        // No WeChat app is installed under Robolectric, so the button only shows a toast. wxAnswer
        // then supplies the answer the flow would have received.
        assertEquals("未检测到微信或版本过低", ShadowToast.getTextOfLatestToast())
        wxAnswer(ctx, "wx-p$phone")
        rule.waitText("该微信尚未绑定手机号", substring = true)
        rule.enterPhoneAndCode(phone)
        rule.click("登录 / 注册")
        rule.waitText("已绑定", substring = true)
        // A cancelled answer replaces the successful one WeChat keeps, so the unbind step does not
        // pick that answer up again.
        wxAnswer(ctx, null, -2)
        rule.click("微信")
        rule.click("确认解绑")
        rule.until { ShadowToast.getTextOfLatestToast() == "已解绑微信" }
        rule.onNodeWithText("已绑定", substring = true).assertDoesNotExist()
    }

    @Test fun showsFriendsCountAndSetsTheSleepReminder() {
        // A logs in, B applies to be A's friend, and A logs back in with the same phone. A
        // therefore sees no friends and one pending request.
        val a = login(ctx)
        val uidA = AuthManager.getUid(ctx)!!
        AuthManager.logout(ctx)
        login(ctx)
        runBlocking { FriendClient(ctx).apply(uidA) }
        AuthManager.logout(ctx)
        login(ctx, a)
        show()
        rule.waitText("0位好友 · 1条待处理")

        rule.click("睡眠提醒")
        // Sunday is clicked off, which leaves Monday to Saturday in the summary.
        rule.click("周日")
        rule.click("21:30")
        rule.click("保存并启用")
        rule.waitText("周一、周二、周三、周四、周五、周六 21:30")
        // Saving must schedule an alarm, and disabling the reminder must leave none.
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        assert(alarms.peekNextScheduledAlarm() != null)
        rule.click("睡眠提醒")
        rule.click("停用")
        rule.waitText("未开启")
        assertNull(alarms.peekNextScheduledAlarm())
    }

    /**
     * The phone already owns an account, and a freshly registered account tries to bind it. The
     * dialog asks first, and merging leaves the session on that phone.
     */
    @Test fun bindPhoneAsksBeforeMergingAnotherAccount() {
        val phone = login(ctx)
        AuthManager.logout(ctx)
        runBlocking { AuthManager.ensureRegistered(ctx) }
        var bound: AuthManager.BindPhoneResult? = null
        rule.setContent { BindPhoneDialog(onDismiss = {}, onBound = { bound = it }) }
        // The bind dialog has no agreement box for the helper to tick.
        rule.enterPhoneAndCode(phone, agree = false)
        rule.click("绑定")
        rule.waitText("该手机号已有账号")
        rule.click("合并")
        rule.until { bound?.merged == true }
        assertEquals(phone, AuthManager.getUserSession(ctx)!!.phone)
    }
}
