/*
 * Drives the login form, opened from the profile screen, through Robolectric and the Compose test
 * APIs. Each test gets a fresh view model and a fresh login form from the @Before step, and
 * reaches the test backend through the app's own code. Phone login is checked against its input
 * rules before it succeeds. WeChat login is simulated with wxAnswer, which hands WXEntryActivity a
 * crafted answer as if the WeChat app had replied.
 */
package com.garmevik.bruxism.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.garmevik.bruxism.TestBackend
import com.garmevik.bruxism.BruxismViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// The WeChat SDK's classes carry no stack map frames: instrumenting them computes the frames.
@Config(instrumentedPackages = ["com.tencent.mm.opensdk"])
@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule val rule = mainRule()
    private val ctx get() = rule.activity

    /**
     * Runs before every test, so each one begins on the login form with nothing typed and the
     * agreement box not yet ticked.
     */
    @Before fun showProfile() {
        val vm = BruxismViewModel(ctx.application)
        rule.setContent { ProfileScreen(vm) }
        rule.click("未登录")
    }

    // WeChat keeps its last answer for late listeners: leave a cancelled one behind.
    @After fun forgetWeChat() = wxAnswer(ctx, null, -2)

    /**
     * A ten-digit number draws the wrong-number message, and a five-digit code draws the six-digit
     * hint; only then does the real code go in. The greeting name is 用户 plus the last four digits,
     * so 13912345678 shows 用户5678.
     */
    @Test fun phoneLoginRefusesBadInputThenLandsOnProfile() {
        val phone = newPhone()
        rule.click("获取验证码")
        rule.onNodeWithText("请先阅读并勾选同意《用户协议》与《隐私政策》").assertExists()
        rule.click("我已阅读并同意")
        rule.onNodeWithText("手机号").performTextInput("1280000111")
        rule.click("获取验证码")
        rule.onNodeWithText("请输入正确的手机号").assertExists()
        // The agreement was already ticked by the click above, so the helper is told not to click
        // it again.
        rule.enterPhoneAndCode(phone, agree = false)
        rule.onNodeWithText("验证码").performTextClearance()
        rule.onNodeWithText("验证码").performTextInput("12345")
        rule.click("登录 / 注册")
        rule.onNodeWithText("请输入 6 位验证码").assertExists()
        rule.onNodeWithText("验证码").performTextReplacement(TestBackend.smsCode(phone))
        rule.click("登录 / 注册")
        rule.waitText("用户" + phone.takeLast(4))
        assertEquals("注册成功，欢迎使用牙夜静", ShadowToast.getTextOfLatestToast())
    }

    /**
     * A cancelled answer (errCode -2) must leave no failure message. The expected name is the code
     * minus its three-character "wx-" prefix, so wx-w13912345678 shows w13912345678. After logout
     * a second, distinct code "$wx.2" must reach that same name with no phone entered.
     */
    @Test fun weChatLoginBindsAPhoneOnceThenLogsStraightIn() {
        wxAnswer(ctx, null, -2)
        rule.onNodeWithText("微信授权失败", substring = true).assertDoesNotExist()
        val wx = "wx-w" + newPhone()
        wxAnswer(ctx, wx)
        rule.waitText("该微信尚未绑定手机号", substring = true)
        rule.enterPhoneAndCode(newPhone())
        rule.click("登录 / 注册")
        rule.waitText(wx.drop(3))
        rule.click("退出登录")
        rule.click("退出")
        rule.waitText("未登录")
        rule.click("未登录")
        wxAnswer(ctx, "$wx.2")
        rule.waitText(wx.drop(3))
    }
}
