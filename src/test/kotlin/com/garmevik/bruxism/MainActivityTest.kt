package com.garmevik.bruxism

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garmevik.bruxism.api.SessionExpiry
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable())
    private val privacy get() = context.getSharedPreferences("garmevik_privacy", Context.MODE_PRIVATE)

    @Test
    fun consentIsAskedUntilAcceptedAndRejectCloses() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("不同意并退出").performClick()
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("同意并继续").performClick()
            compose.onNodeWithText("下一步").assertExists()
            assertEquals(PRIVACY_POLICY_VERSION, privacy.getString("accepted_version", ""))
        }
        privacy.edit().putString("accepted_version", "2020-01-01").apply()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("隐私政策已更新").assertExists()
        }
    }

    @Test
    fun onboardingOnceThenTabsUpdateCheckAndReminder() {
        privacy.edit().putString("accepted_version", PRIVACY_POLICY_VERSION).apply()
        SleepReminder.save(context, SleepReminder.Setting(enabled = true))
        val apk = File(TestBackend.releases, "bruxism-9.9.9.apk").apply { writeText("apk") }
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                repeat(3) { compose.onRoot().performTouchInput { swipeLeft() } }
                compose.onNodeWithText("开始使用").performClick()
                tab("结果").performClick()
                tab("结果").assertIsSelected()
                compose.onRoot().performTouchInput { swipeLeft() }
                tab("设置").assertIsSelected()
                var model: BruxismViewModel? = null
                scenario.onActivity { model = ViewModelProvider(it)[BruxismViewModel::class.java] }
                compose.waitUntil(10_000) { model!!.state.value.updateInfo != null }
                assertEquals("9.9.9", model!!.state.value.updateInfo!!.latestVersionName)
                val alarms = context.getSystemService(AlarmManager::class.java)
                assertNotNull(shadowOf(alarms).peekNextScheduledAlarm())
            }
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.onNodeWithText("下一步").assertDoesNotExist()
            }
        } finally {
            apk.delete()
        }
    }

    @Test
    fun forumWithoutLoginShowsNoticeLeadingToProfileTab() {
        privacy.edit().putString("accepted_version", PRIVACY_POLICY_VERSION).apply()
        privacy.edit().putBoolean("onboarding_shown", true).apply()
        SessionExpiry.onLoginSuccess()
        ActivityScenario.launch(MainActivity::class.java).use {
            tab("信鸽").performClick()
            compose.waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                compose.onAllNodesWithText("去登录").fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("去登录").performClick()
            tab("我的").assertIsSelected()
        }
    }
}
