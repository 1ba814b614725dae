/*
 * Drives SettingsScreen with a real view model and checks each setting where it takes effect:
 * view-model state, VoicePrompt's enabled flag, files in the recordings folder, the backend's
 * night notes, and intents captured by Robolectric. show() must run before vm is read, since it is
 * the only place that sets the lateinit field. cloudNotes() reads the logged-in user's notes over
 * plain HTTP with the stored token.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.garmevik.bruxism.BruxismViewModel
import com.garmevik.bruxism.TestBackend
import com.garmevik.bruxism.VoicePrompt
import com.garmevik.bruxism.api.AuthManager
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = mainRule()
    private val ctx get() = rule.activity
    private lateinit var vm: BruxismViewModel

    private fun show() {
        vm = BruxismViewModel(ctx.application)
        rule.setContent { SettingsScreen(vm, onBack = {}) }
    }
    /**
     * The raw response is read as text, so the checks only test whether a note's words appear in
     * it. A failing request throws from getInputStream.
     */
    private fun cloudNotes() = URL("${TestBackend.url}/night-notes").openConnection()
        .apply { setRequestProperty("Authorization", "Bearer ${AuthManager.getToken(ctx)}") }
        .getInputStream().reader().readText()

    @Test fun settingsApplyAndReachTheBackend() {
        login(ctx)
        val dir = File(ctx.getExternalFilesDir(null), "Recordings").apply { mkdirs() }
        // The date is set 5 × 86 400 000 ms back, which is five days, so a three-day limit removes
        // this file while the new one stays.
        val old = File(dir, "bruxism_old.m4a").apply { writeText("o"); setLastModified(System.currentTimeMillis() - 5 * 86_400_000L) }
        val recent = File(dir, "bruxism_new.m4a").apply { writeText("recent") }
        show()
        rule.click("敏感模式 (Worn)")
        assertEquals("worn", vm.state.value.sensitivity)
        // The first toggle on the screen turns the voice prompt off.
        rule.onAllNodes(isToggleable())[0].apply { performScrollTo() }.performClick()
        assertFalse(VoicePrompt.isEnabled(ctx))
        assert(old.exists())
        rule.click("3 天")
        rule.until { !old.exists() && recent.exists() }

        val exported = java.io.ByteArrayOutputStream()
        // The test expects the export to write to this content URI, and registering a stream there
        // captures the bytes written.
        shadowOf(ctx.contentResolver).registerOutputStream(Uri.parse("content://media/external/audio/media/1"), exported)
        rule.click("导出最近 1 天")
        rule.until { ShadowToast.getTextOfLatestToast()?.startsWith("已导出 1 个录音") == true }
        // Only bruxism_new.m4a is within the last day, so its text is all that arrives.
        assertEquals("recent", exported.toString())

        // The note is saved through the view model and must reach the server. The second toggle
        // then stops uploads, and 删除并关闭 also removes what is already stored there.
        vm.setNightNote("2025-01-01", "diet", "咖啡")
        rule.until { "咖啡" in cloudNotes() }
        rule.onAllNodes(isToggleable())[1].apply { performScrollTo() }.performClick()
        rule.click("删除并关闭")
        rule.until { "咖啡" !in cloudNotes() }
        assertFalse(vm.state.value.uploadNightNotes)

        rule.click("清理")
        rule.click("确认清理")
        rule.waitText("清理完成")
        rule.click("确定")
        rule.onNodeWithText("清理完成").assertDoesNotExist()
    }

    @Test fun updateDownloadsTheApkForTheInstallerAndBatteryGuideOpensSettings() {
        // A 300 000-byte APK is placed among the backend's releases under the name 99.0.0, which
        // the update check is expected to offer as new. The finally block deletes it so later
        // tests see no update.
        val apk = File(TestBackend.releases, "bruxism-99.0.0.apk").apply { writeBytes(ByteArray(300_000)) }
        try {
            show()
            rule.click("检查更新")
            rule.waitText("发现新版本")
            // Allowing package installs lets the app go straight to the installer intent.
            shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
            rule.click("立即更新")
            rule.until { shadowOf(ctx).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
            val install = shadowOf(ctx).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", install.type)
            // The install intent must point at the whole downloaded file through a URI the content
            // resolver can read.
            assertEquals(300_000, ctx.contentResolver.openInputStream(install.data!!)!!.readBytes().size)
        } finally { apk.delete() }
        // The battery guide must open the system page for ignoring battery optimizations.
        rule.click("查看")
        rule.click("去设置")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(ctx).nextStartedActivity.action)
    }

    @Test fun deleteAccountNeedsTheWordThenLogsOut() {
        login(ctx)
        show()
        rule.click("注销账号")
        // Typing only part of the word keeps the confirm button disabled.
        rule.onNodeWithText("输入：注销").performTextInput("注")
        rule.onNodeWithText("确认注销").assertIsNotEnabled()
        rule.onNodeWithText("注").performTextReplacement("注销")
        rule.onNodeWithText("确认注销").performClick()
        rule.until { !AuthManager.isLoggedIn(ctx) }
        assertEquals("账号已注销，相关个人数据已删除", ShadowToast.getTextOfLatestToast())
    }
}
