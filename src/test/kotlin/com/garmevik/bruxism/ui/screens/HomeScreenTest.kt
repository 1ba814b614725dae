/*
 * Drives HomeScreen on a 400×1600 dp screen, where the tests click controls without scrolling. It
 * covers import and upload, the full-cloud dialog, recording through RecordingService, network and
 * permission prompts, recovery of an interrupted recording and white noise with auto-record.
 * show() ensures the test backend runs and builds a fresh BruxismViewModel; its replies are picked
 * up by idling the main looper in waitUntil. Robolectric only records startService intents, so
 * started() pulls them off in order and tests hand them to services built with
 * Robolectric.buildService.
 */
package com.garmevik.bruxism.ui.screens

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.garmevik.bruxism.BruxismViewModel
import com.garmevik.bruxism.RecordingService
import com.garmevik.bruxism.TestBackend
import com.garmevik.bruxism.WhiteNoiseService
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class HomeScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private var viewed = 0

    private fun show(): BruxismViewModel {
        // Reading url starts the backend once and sets the bruxism.backend property before the
        // view model is created.
        TestBackend.url
        val model = BruxismViewModel(app)
        rule.setContent { HomeScreen(model, onViewResults = { viewed++ }, isVisible = true) }
        return model
    }

    /**
     * Consumes started-service intents up to and including the first one with the action, so later
     * calls see only what came after it; throws if none matches.
     */
    private fun started(action: String) = generateSequence { shadowOf(app).nextStartedService }.first { it.action == action }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** Waits on the real backend: the main looper is paused, so replies posted to it are run here. */
    private fun waitUntil(condition: () -> Boolean) =
        rule.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun waitFor(text: String) =
        waitUntil { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Picks [file] through the screen's own import button, as the system picker would answer. */
    private fun pick(file: File) {
        click("导入音频")
        val activity = shadowOf(rule.activity)
        // Answers the picker intent that the import button launched, with RESULT_OK and a file
        // Uri, as the system would.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun answerPermission(granted: Boolean) {
        val req = shadowOf(rule.activity).lastRequestedPermission
        // Granting in the shadow first makes later permission checks agree with the result
        // delivered below.
        if (granted) shadowOf(app).grantPermissions(RECORD_AUDIO)
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        rule.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(if (granted) 0 else -1))
    }

    /** 20 s of silence at 8 kHz with a loud second at 4, 9, 14 and 19 s. */
    private fun writeWav(f: File) {
        val n = 8000 * 20
        val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(n * 2)
        // A second is loud when i / 8000 leaves 4 modulo 5: seconds 4, 9, 14 and 19, one episode
        // each.
        for (i in 0 until n) b.putShort(if (i / 8000 % 5 == 4) (8000 * sin(i * 0.35)).toInt().toShort() else 0)
        f.writeBytes(b.array())
    }

    @Test
    fun importedWavIsUploadedAnalysedShownAndReanalysedWithNewSensitivity() {
        val model = show()
        pick(File(app.cacheDir, "night_20250101_230000.wav").also(::writeWav))
        click("上传")
        waitFor("分析中")
        // onViewResults fires once when the analysis is done.
        waitUntil { viewed == 1 }
        val first = model.state.value.lastResult!!
        // Four loud seconds make four episodes, and the history holds only this result.
        assertEquals(4, first.episodes)
        assertEquals(listOf(first), model.state.value.history)
        rule.onNodeWithText("磨牙发作 4 段", substring = true).assertExists()

        model.setSensitivity("sensitive")
        click("复测")
        // Re-testing adds a second result instead of replacing the first.
        waitUntil { model.state.value.history.size == 2 }
        assertTrue(model.state.value.lastResult!!.reportText.contains("分析模式: sensitive"))
    }

    @Test
    fun fullCloudDialogClearsAndRetriesOrCloses() {
        val model = show()
        val big = File(app.cacheDir, "big.m4a")
        RandomAccessFile(big, "rw").use { it.setLength(201L shl 20) }  // over the stand-in's 200 MB quota
        pick(big)
        click("上传")
        waitFor("云端录音已满")
        click("清空云端并上传")
        // The full-cloud flag drops at once, before the retry comes back.
        assertTrue(!model.state.value.cloudQuotaFull)
        waitFor("云端录音已满")  // cleared, retried, and the file alone is still over the quota
        // Still being over quota after the retry shows the dialog again, not an error.
        assertNull(model.state.value.error)
        click("取消")
        rule.onNodeWithText("云端录音已满").assertDoesNotExist()
    }

    @Test
    fun recordingRunsInForegroundServiceAndShortOneIsKeptNotUploaded() {
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        val service = Robolectric.buildService(RecordingService::class.java).create().get()
        // Binding to RecordingService now yields this instance's binder, so the screen talks to
        // the service the test drives.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RecordingService::class.java), service.onBind(null))
        val model = show()
        click("开始整夜录音")
        // The start intent the screen sent is delivered by hand, since Robolectric does not run
        // started services.
        service.onStartCommand(started(RecordingService.ACTION_START), 0, 1)
        assertEquals("牙夜静 · 正在录音", shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)
        waitFor("录音中 00:00:0")
        // Over one second of real time, so the recording is reported as 1 s long.
        Thread.sleep(1100)
        click("停止录音")
        service.onStartCommand(started(RecordingService.ACTION_STOP), 0, 2)
        assertTrue(!service.isRecording)
        // The stopped recording becomes the selected file, kept but not uploaded.
        assertEquals(service.currentRecordingFile!!.name, model.state.value.selectedFileName)
        assertEquals("录音时长较短（1 秒），已保存，可手动上传", ShadowToast.getTextOfLatestToast())
        assertEquals(false, model.state.value.isUploading)
    }

    @Test
    fun longRecordingIsRefusedOfflineAndAskedAboutOnMobileData() {
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        // Binding fails, so the screen works without a bound recording service.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, RecordingService::class.java))
        show()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The first pass is a network with no transports (offline); the second is cellular.
        for (transports in listOf(intArrayOf(), intArrayOf(TRANSPORT_CELLULAR))) {
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
                .also { c -> transports.forEach { shadowOf(c).addTransportType(it) } })
            click("开始整夜录音")
            // Advancing the Compose clock by 61 s makes the recording long, unlike the 1 s one
            // above.
            rule.mainClock.advanceTimeBy(61_000)
            click("停止录音")
        }
        // Only the offline pass shows a toast; on cellular a dialog asks instead.
        assertTrue(ShadowToast.shownToastCount() == 1)
        assertEquals("当前无网络，录音已保存，联网后可手动上传", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("正在使用移动数据").assertExists()
        click("稍后")
        rule.onNodeWithText("正在使用移动数据").assertDoesNotExist()
    }

    @Test
    fun deniedMicrophoneLeadsToAppSettings() {
        show()
        click("开始整夜录音")
        answerPermission(false)
        click("去设置")
        // After the denial, 去设置 opens the app's details page in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        click("播放结束后自动开始录制")  // denied lately: straight to the settings dialog, no reason dialog
        rule.onNodeWithText("麦克风权限已关闭").assertExists()
        rule.onNodeWithText("开启自动录制需要麦克风权限").assertDoesNotExist()
    }

    @Test
    fun interruptedRecordingIsRecoveredForUploadAndBatteryGuideOpensSettings() {
        // A file registered with saveRecordingFile shows up as an interrupted recording the screen
        // offers to recover.
        val f = File(app.getExternalFilesDir(null), "Recordings/bruxism_20250101_230000.m4a")
        f.parentFile!!.mkdirs()
        f.writeText("audio")
        RecordingService.saveRecordingFile(app, f)
        val model = show()
        click("找回并上传")
        assertEquals(f.name, model.state.value.selectedFileName)
        // Recovering clears the interrupted record and selects the file for upload.
        assertNull(RecordingService.getInterruptedRecording(app))
        rule.onNodeWithText("上传").assertIsEnabled()

        // The battery guide's two steps end in the app details settings page.
        click("我已了解，去设置")
        click("去设置")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun whiteNoiseDownloadsThenPlaysAndAutoRecordsAfterTheTimer() {
        show()
        click("播放结束后自动开始录制")
        click("去授权")
        answerPermission(true)
        click("小河")
        click("30 分钟")
        click("▶ 播放")
        // Waits until the stop label shows, by which time the sound file must have been
        // downloaded.
        waitFor("⏹ 停止播放")
        val sound = File(app.filesDir, "sounds/xiaohe.mp3")
        assertTrue(sound.length() > 0)
        // started() consumes intents in order, so this checks that PREPARE is sent before PLAY.
        started(RecordingService.ACTION_PREPARE)
        val play = started(WhiteNoiseService.ACTION_PLAY)
        // The play intent carries the chosen sound, the 30-minute timer and auto-record.
        assertEquals(listOf("xiaohe", 30, true), listOf(play.getStringExtra("sound"), play.getIntExtra("duration_min", 0), play.getBooleanExtra("auto_record", false)))

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.path), ShadowMediaPlayer.MediaInfo(10_000, 0))
        // Running the play intent in a real service and ending playback must start recording.
        Robolectric.buildService(WhiteNoiseService::class.java, play).create().startCommand(0, 1).get().finishPlayback()
        started(RecordingService.ACTION_START)
        click("⏹ 停止播放")
        started(WhiteNoiseService.ACTION_STOP)
    }

    @Test
    fun standbyStopFromTheNotificationEndsStandbyAndADestroyedWhiteNoiseServiceStartsNoRecording() {
        val recorder = Robolectric.buildService(RecordingService::class.java).create().get()
        recorder.onStartCommand(Intent(RecordingService.ACTION_PREPARE), 0, 1)
        recorder.onStartCommand(Intent(RecordingService.ACTION_STOP), 0, 2)  // the standby notification's 停止录音
        // Stopping from standby makes the service stop itself and leave the foreground, and it
        // also stops white noise.
        assertTrue(shadowOf(recorder).isStoppedBySelf && shadowOf(recorder).isForegroundStopped)
        started(WhiteNoiseService.ACTION_STOP)

        val sound = File(app.filesDir, "sounds/zhongyu.mp3").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(100)) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.path), ShadowMediaPlayer.MediaInfo(10_000, 0))
        val play = Intent(WhiteNoiseService.ACTION_PLAY).putExtra(WhiteNoiseService.EXTRA_DURATION_MIN, 1)
            .putExtra(WhiteNoiseService.EXTRA_AUTO_RECORD, true)
        // The service is destroyed right after starting with a 1-minute timer and auto-record.
        Robolectric.buildService(WhiteNoiseService::class.java, play).create().startCommand(0, 1).destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))  // past the timer
        // The destroyed service's timer must not start recording.
        assertNull(generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.action == RecordingService.ACTION_START })
    }
}
