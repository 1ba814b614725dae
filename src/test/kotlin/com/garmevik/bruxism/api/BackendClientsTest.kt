/*
 * Runs the app's own auth, storage, analysis, friend, forum and night-note clients against the
 * test backend that TestBackend starts once for the whole run. That server keeps its state across
 * tests, so each test uses phone numbers of its own. login() logs out, requests a code, reads the
 * drawn code from the backend's /_stub/sms page and logs in with it. This leaves that account's
 * session stored for the calls that follow.
 */
package com.garmevik.bruxism.api

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.garmevik.bruxism.NightNoteUpload
import com.garmevik.bruxism.TestBackend
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's clients against the backend stand-in; each test uses its own phone numbers. */
@RunWith(RobolectricTestRunner::class)
class BackendClientsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /** Logs in as [phone] with the code the stand-in drew; returns the uid. */
    private fun login(phone: String): String = runBlocking {
        // Starting from no stored session lets the helper switch accounts mid-test, as the friend
        // test does.
        AuthManager.logout(ctx)
        assertEquals(null, AuthManager.sendSmsCode(ctx, phone))
        assertTrue(AuthManager.login(ctx, phone, TestBackend.smsCode(phone)).success)
        AuthManager.getUid(ctx)!!
    }

    @Test
    fun phoneLoginStoresSessionAndWrongCodeIsRefused() = runBlocking {
        val phone = "13800000011"
        assertEquals(null, AuthManager.sendSmsCode(ctx, phone))
        val code = TestBackend.smsCode(phone)
        // Adds one modulo 1,000,000 and pads to six digits, so the guess always differs from the
        // real code: 004217 becomes 004218, and 999999 becomes 000000.
        val wrong = AuthManager.login(ctx, phone, "%06d".format((code.toInt() + 1) % 1_000_000))
        assertFalse(wrong.success)
        assertEquals("验证码错误", wrong.error)
        assertFalse(AuthManager.isLoggedIn(ctx))
        val ok = AuthManager.login(ctx, phone, code)
        assertTrue(ok.success && ok.isNew)
        assertEquals(ok.session, AuthManager.getUserSession(ctx))
        assertEquals(phone, AuthManager.getUserSession(ctx)!!.phone)
        // a code works once; a new code logs the same account in again
        assertFalse(AuthManager.login(ctx, phone, code).success)
        AuthManager.sendSmsCode(ctx, phone)
        val again = AuthManager.login(ctx, phone, TestBackend.smsCode(phone))
        // A second login with a fresh code finds the same uid and is no longer new.
        assertEquals(ok.session!!.uid to false, again.session!!.uid to again.isNew)
    }

    @Test
    fun uploadedRecordingWithThreeBurstsGivesThreeEpisodes() = runBlocking {
        // Ten seconds of silence with one-second tones starting at 2, 5 and 8 s, so three episodes
        // are expected.
        val wav = File(ctx.cacheDir, "night.wav").apply { writeWav(this, 10, setOf(2, 5, 8)) }
        val upload = CloudStorage.upload(ctx, Uri.fromFile(wav), "night.wav").getOrThrow()
        val result = BruxismClient(ctx, warmup = false, pollIntervalMs = 200).analyzeByUploadId(upload.uploadId)
        assertTrue(result.error, result.success)
        assertEquals(3, result.episodes)
        assertEquals(10, result.durationSeconds)
        assertEquals(listOf(2.0, 5.0, 8.0), result.details.map { it.start })
    }

    @Test
    fun fullQuotaRaisesQuotaExceeded() = runBlocking {
        // a sparse file over the stand-in's 200 MB quota: the declared size alone is refused
        val big = File(ctx.cacheDir, "big.m4a").apply { RandomAccessFile(this, "rw").use { it.setLength(201L shl 20) } }
        // 201L shl 20 = 210,763,776 bytes. The upload must fail with QuotaExceededException, and
        // the assertion message prints whatever came back, null included.
        val failure = CloudStorage.upload(ctx, Uri.fromFile(big)).exceptionOrNull()
        assertTrue("$failure", failure is CloudStorage.QuotaExceededException)
    }

    @Test
    fun applyThenAcceptMakesBothFriends() = runBlocking {
        val friends = FriendClient(ctx)
        val a = login("13800000021")
        // After this login the stored session is b's, so the application below goes from b to a.
        val b = login("13800000022")
        friends.apply(a, "你好")
        assertEquals("requested", friends.search("13800000021").first.single().relation)
        login("13800000021")
        val request = friends.listRequests().items.single()
        assertEquals(b to "你好", request.uid to request.message)
        friends.accept(request.id)
        assertEquals(listOf(b), friends.listFriends().items.map { it.uid })
        login("13800000022")
        // Acceptance is two-sided: each account lists the other as its only friend.
        assertEquals(listOf(a), friends.listFriends().items.map { it.uid })
    }

    @Test
    fun forumPostLikeAndComment() = runBlocking {
        login("13800000031")
        val pigeon = PigeonClient(ctx)
        val post = pigeon.createPost("今晚没磨牙")
        // setLike answers a pair of liked state and count: true to 1 here, and false to 0 after
        // unliking below.
        assertEquals(true to 1, pigeon.setLike(post.id, true))
        assertEquals("同感", pigeon.addComment(post.id, "同感").content)
        val seen = pigeon.listPosts().items.first { it.id == post.id }
        assertEquals(Triple("今晚没磨牙", true, 1), Triple(seen.text, seen.liked, seen.commentCount))
        assertEquals(false to 0, pigeon.setLike(post.id, false))
        // paging: posts before an id are older than it
        assertTrue(pigeon.listPosts(beforeId = post.id).items.all { it.id < post.id })
    }

    @Test
    fun accountWithoutPhoneNeedsPhoneToPost() {
        // ensureRegistered gives an account with no phone, which must be refused when posting.
        assertTrue(runBlocking { AuthManager.ensureRegistered(ctx) })
        // runBlocking sits inside the lambda so the exception from the suspend call reaches
        // assertThrows.
        assertThrows(PigeonClient.NeedPhoneException::class.java) { runBlocking { PigeonClient(ctx).createPost("hi") } }
    }

    @Test
    fun nightNotesUploadAndDeleteAll() = runBlocking {
        assertTrue(AuthManager.ensureRegistered(ctx))
        val notes = NightNotesClient(ctx)
        assertTrue(notes.upload(listOf(NightNoteUpload("2025-03-01", "mood", "睡得沉"))))
        assertTrue(myNotes().contains("睡得沉"))
        // A date not in yyyy-MM-dd form makes upload return false.
        assertFalse(notes.upload(listOf(NightNoteUpload("昨晚", "mood", "x"))))
        assertTrue(notes.deleteAll())
        assertFalse(myNotes().contains("睡得沉"))
    }

    /** The caller's notes, read through the stand-in-only GET /night-notes. */
    private fun myNotes() = (URL(TestBackend.url + "/night-notes").openConnection() as HttpURLConnection).run {
        // Uses the token AuthManager holds, so the backend returns this account's notes as raw
        // text.
        setRequestProperty("Authorization", "Bearer " + AuthManager.getToken(ctx))
        inputStream.bufferedReader().readText()
    }

    /** 8 kHz 16-bit mono WAV: silence, with a loud 1 s tone starting at each second in [bursts]. */
    private fun writeWav(file: File, seconds: Int, bursts: Set<Int>) {
        val rate = 8000
        val pcm = ByteBuffer.allocate(rate * seconds * 2).order(ByteOrder.LITTLE_ENDIAN)
        // i / rate is the second that sample i falls in. Samples in a burst second get
        // 12000·sin(0.3 i), about 382 Hz at 8 kHz; all others are zero.
        for (i in 0 until rate * seconds) pcm.putShort(if (i / rate in bursts) (12000 * sin(i * 0.3)).toInt().toShort() else 0)
        // Standard 44-byte PCM WAV header: RIFF size 36 + data bytes, fmt chunk of 16, format 1,
        // one channel, byte rate rate·2, block align 2, 16 bits, then the data size (160,000 bytes
        // for 10 s).
        val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray())
            .putInt(36 + pcm.capacity()).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm.capacity())
        file.writeBytes(head.array() + pcm.array())
    }
}
