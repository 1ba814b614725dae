/*
 * Drives MainActivity end to end under Robolectric with an empty Compose rule. Each test launches
 * the activity through ActivityScenario after first setting shared preferences, login state,
 * services or media shadows. Tests reach TestBackend through the app's own clients and helpers,
 * and read the activity's BruxismViewModel via ViewModelProvider to wait on state the screen does
 * not show. Robolectric's main looper does not advance on its own, so the waits idle it in 50 ms
 * steps until the expected text or state appears.
 */
package com.garmevik.bruxism

import android.Manifest
import android.app.AlarmManager
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.lifecycle.Lifecycle
import org.robolectric.Robolectric
import android.app.Application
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
import androidx.test.platform.app.InstrumentationRegistry
import android.net.Uri
import com.garmevik.bruxism.ui.burstWav
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import androidx.compose.ui.test.ExperimentalTestApi
import com.garmevik.bruxism.api.AuthManager
import com.garmevik.bruxism.api.PigeonClient
import com.garmevik.bruxism.ui.screens.click
import com.garmevik.bruxism.ui.screens.enterPhoneAndCode
import com.garmevik.bruxism.ui.screens.login
import com.garmevik.bruxism.ui.screens.newPhone
import com.garmevik.bruxism.ui.screens.tap
import com.garmevik.bruxism.ui.screens.until
import com.garmevik.bruxism.ui.screens.waitText
import com.garmevik.bruxism.ui.screens.wxAnswer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.annotation.Config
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
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A label such as 结果 could also match other text; requiring a selectable node narrows the
     * match to the tab.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable())
    /**
     * Holds the consent version and the onboarding flag; tests write these values to choose the
     * starting screen.
     */
    private val privacy get() = context.getSharedPreferences("garmevik_privacy", Context.MODE_PRIVATE)
    /** Waits for [text] with the main looper's clock moving (frames and effects resume there). */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Consent and onboarding done, no session notice shown yet in this run; touch mode, as for a user's taps. */
    private fun launchApp(): ActivityScenario<MainActivity> {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        // apply updates the in-memory preferences at once, so the activity launched right after
        // already reads the new values.
        privacy.edit().putString("accepted_version", PRIVACY_POLICY_VERSION).putBoolean("onboarding_shown", true).apply()
        SessionExpiry.onLoginSuccess()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun consentIsAskedUntilAcceptedAndRejectCloses() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("不同意并退出").performClick()
            // Rejecting consent finishes the activity instead of moving on.
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("同意并继续").performClick()
            compose.onNodeWithText("下一步").assertExists()
            // Accepting stores the current policy version and moves on to onboarding, whose 下一步
            // button is visible.
            assertEquals(PRIVACY_POLICY_VERSION, privacy.getString("accepted_version", ""))
        }
        // An outdated stored version makes the next launch show 隐私政策已更新.
        privacy.edit().putString("accepted_version", "2020-01-01").apply()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("隐私政策已更新").assertExists()
        }
    }

    @Test
    fun onboardingOnceThenTabsUpdateCheckAndReminder() {
        privacy.edit().putString("accepted_version", PRIVACY_POLICY_VERSION).apply()
        SleepReminder.save(context, SleepReminder.Setting(enabled = true))
        // A release file in TestBackend.releases gives the update check a newer version to report.
        // The finally block deletes it so later tests do not see it.
        val apk = File(TestBackend.releases, "bruxism-9.9.9.apk").apply { writeText("apk") }
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                repeat(3) { compose.onRoot().performTouchInput { swipeLeft() } }
                compose.onNodeWithText("开始使用").performClick()
                tab("结果").performClick()
                tab("结果").assertIsSelected()
                // Swiping left on the main screen moves from the 结果 tab to the 设置 tab.
                compose.onRoot().performTouchInput { swipeLeft() }
                tab("设置").assertIsSelected()
                var model: BruxismViewModel? = null
                scenario.onActivity { model = ViewModelProvider(it)[BruxismViewModel::class.java] }
                // The update result arrives later than the screen, so the test waits on the view
                // model state.
                compose.waitUntil(10_000) { model!!.state.value.updateInfo != null }
                assertEquals("9.9.9", model!!.state.value.updateInfo!!.latestVersionName)
                val alarms = context.getSystemService(AlarmManager::class.java)
                // The reminder was enabled before launch, so an alarm must already be scheduled.
                assertNotNull(shadowOf(alarms).peekNextScheduledAlarm())
            }
            ActivityScenario.launch(MainActivity::class.java).use {
                // Onboarding finished in the first launch is not shown again.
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
            // The notice appears only after the main looper runs further, so the loop idles the
            // looper while it polls for 去登录.
            compose.waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                compose.onAllNodesWithText("去登录").fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("去登录").performClick()
            tab("我的").assertIsSelected()
        }
    }

    @Test
    fun forumShowsTheFeedAfterLogInOnProfile() {
        login(context)
        // The post is created while logged in and the session is then dropped, so the app starts
        // logged out with content waiting on the server.
        runBlocking { PigeonClient(context).createPost("登录后可见") }
        AuthManager.logout(context)
        launchApp().use {
            tab("信鸽").performClick()
            // While logged out the forum shows 重试. After logging in on 我的 with a fresh phone
            // number, returning to the forum must show the post and no 重试.
            compose.waitText("重试")
            compose.tap("稍后")
            tab("我的").performClick()
            compose.tap("未登录")
            compose.enterPhoneAndCode(newPhone())
            compose.click("登录 / 注册")
            tab("信鸽").performClick()
            compose.waitText("登录后可见")
            compose.onNodeWithText("重试").assertDoesNotExist()
        }
    }

    // The WeChat SDK's classes carry no stack map frames: instrumenting them computes the frames.
    @Config(instrumentedPackages = ["com.tencent.mm.opensdk"])
    @Test
    fun weChatBindFromProfileKeepsTheLogIn() {
        // login returns the phone number of the account it logs in, and the test reuses it below
        // to bind that same account.
        val phone = login(context)
        launchApp().use {
            tab("我的").performClick()
            compose.click("微信")
            // wxAnswer supplies the third-party login result for the 微信 button. The app must keep
            // the existing login while it asks for a phone number to bind.
            wxAnswer(context, "wx-m$phone")
            waitFor("该微信尚未绑定手机号")
            assertTrue(AuthManager.isLoggedIn(context))
            compose.onNodeWithText("登录已过期").assertDoesNotExist()
            compose.enterPhoneAndCode(phone)
            compose.click("登录 / 注册")
            waitFor("已绑定")
        }
        wxAnswer(context, null, -2)
    }

    @Test
    fun voicePromptPlaysTheImprovedClipForABetterNightAndNothingWhenOff() {
        // Each voice resource is registered with ShadowMediaPlayer with a one-hour duration and no
        // preparation delay, so the app's players can prepare it.
        val improved = listOf(R.raw.voice_ameng_improved, R.raw.voice_xiazhi_improved)
        val voices = improved + listOf(R.raw.voice_ameng_streak, R.raw.voice_xiazhi_streak, R.raw.voice_xiazhi_up)
        voices.forEach {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${context.packageName}/$it"), ShadowMediaPlayer.MediaInfo(3_600_000, 0))
        }
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every MediaPlayer created from here on is collected, so the test can check which voice
        // resources were started.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        launchApp().use { scenario ->
            var model: BruxismViewModel? = null
            scenario.onActivity { model = ViewModelProvider(it)[BruxismViewModel::class.java] }
            // The view model factory keeps the first test's Application for the whole run: use the model's own.
            val app = model!!.getApplication<Application>()
            fun night(day: Int, bursts: Int) {
                // The day goes into the file name. Each call analyses one more night and waits, up
                // to 60 seconds, for history to grow past its previous size.
                val name = "night_202612${day}_230000.wav"
                val analysed = model!!.state.value.history.size
                model!!.selectFile(Uri.fromFile(burstWav(File(app.cacheDir, name), bursts)), name)
                model!!.uploadAndAnalyze(app)
                compose.waitUntil(60_000) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                    model!!.state.value.history.size > analysed
                }
            }
            // Three bursts followed by one make the second night the better one, so exactly one
            // voice must have started, and it must be an improved one.
            night(10, 3)
            night(11, 1)
            val played = players.filter { it.sourceResId in voices }
            assertEquals(1, played.size)
            assertTrue(played[0].sourceResId in improved)
            assertEquals(ShadowMediaPlayer.State.STARTED, played[0].state)
            // With prompts turned off, a further night adds no voice player.
            VoicePrompt.setEnabled(app, false)
            night(12, 3)
            assertEquals(1, players.count { it.sourceResId in voices })
        }
    }

    @Test
    fun recordingStartedByTheWhiteNoiseTimerShowsOnResumeAndStopsIntoTheUploadFlow() {
        val app = context as Application
        // RECORD_AUDIO is granted so recording can start. The hand-built RecordingService is
        // registered for binding, so the activity binds to this same instance.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val recorder = Robolectric.buildService(RecordingService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RecordingService::class.java), recorder.onBind(null))
        // Pulls started-service intents off the shadow's queue until one has the given action.
        // Robolectric records startService calls but does not run them, so the test delivers each
        // intent to the service itself.
        fun started(action: String) = generateSequence { shadowOf(app).nextStartedService }.first { it.action == action }
        launchApp().use { scenario ->
            compose.onNodeWithText("开始整夜录音").assertExists()
            // STARTED without RESUMED stands for the app being in the background while playback
            // runs.
            scenario.moveToState(Lifecycle.State.STARTED)       // paused while the white noise plays
            val play = Intent(context, WhiteNoiseService::class.java).setAction(WhiteNoiseService.ACTION_PLAY)
                .putExtra(WhiteNoiseService.EXTRA_AUTO_RECORD, true)
            // Ending playback with auto-record on must request RecordingService's start action,
            // which the next line finds and runs.
            Robolectric.buildService(WhiteNoiseService::class.java, play).create().startCommand(0, 1).get().finishPlayback()
            recorder.onStartCommand(started(RecordingService.ACTION_START), 0, 1)
            scenario.moveToState(Lifecycle.State.RESUMED)
            // The elapsed-time prefix matches any of the first ten seconds of recording.
            waitFor("录音中 00:00:0")
            val name = recorder.currentRecordingFile!!.name
            compose.onNodeWithText("停止录音").performClick()
            recorder.onStartCommand(started(RecordingService.ACTION_STOP), 0, 2)
            // After stopping, the recording's file name appears and 上传 is enabled, which shows the
            // recording entered the upload flow.
            waitFor(name)
            compose.onNodeWithText("上传").assertIsEnabled()
        }
    }

    @Test
    fun welcomeOverlayPlaysOnTheFirstVisitToHomeOnly() {
        // The clock is advanced by hand so the overlay can be caught before it finishes.
        compose.mainClock.autoAdvance = false
        launchApp().use { scenario ->
            compose.mainClock.advanceTimeBy(100)        // the record button is laid out, the overlay starts
            compose.onNodeWithTag("ButterflyWelcomeOverlay").assertExists()
            var model: BruxismViewModel? = null
            scenario.onActivity { model = ViewModelProvider(it)[BruxismViewModel::class.java] }
            // Moving the clock 3.5 seconds further and then handing it back to auto-advance lets
            // the overlay run out and set butterflyWelcomePlayed.
            compose.mainClock.advanceTimeBy(3_500)
            compose.mainClock.autoAdvance = true
            compose.until { model!!.butterflyWelcomePlayed }
            compose.onNodeWithTag("ButterflyWelcomeOverlay").assertDoesNotExist()
            // Leaving the home tab and coming back must not replay the overlay.
            tab("我的").performClick()
            tab("检测").performClick()
            compose.onNodeWithText("开始整夜录音").assertExists()
            compose.onNodeWithTag("ButterflyWelcomeOverlay").assertDoesNotExist()
        }
    }
}
