package com.garmevik.bruxism

import java.io.File
import java.net.URL
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Starts the backend stand-in (stubs/backend.py) once for the whole test run, before any test,
 * and points the app's `bruxism.backend` setting at it. Surefire registers it as a listener;
 * tests read [url] (Robolectric loads this class again in its sandbox: the system property makes
 * both copies share one server).
 */
class TestBackend : RunListener() {
    override fun testRunStarted(description: Description?) {
        url
    }

    companion object {
        /** Where the stand-in keeps the latest release: tests drop an APK file here. */
        val releases = File("target/test-releases").apply { mkdirs() }

        val url: String by lazy {
            System.getProperty("bruxism.backend") ?: run {
                val p = ProcessBuilder(
                    "python3", "stubs/backend.py", "--port", "0", "--releases", releases.path,
                ).redirectErrorStream(true).start()
                val out = p.inputStream.bufferedReader()
                val started = out.readLine() ?: error("backend stand-in did not start")
                Thread { out.forEachLine { } }.apply { isDaemon = true }.start()
                Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
                System.setProperty("bruxism.backend", started.trim())
                started.trim()
            }
        }

        /** The stand-in's last login code drawn for [phone] (it sends no SMS). */
        fun smsCode(phone: String): String =
            Regex("\"code\"\\s*:\\s*\"(\\d+)\"").find(URL("$url/_stub/sms?phone=$phone").readText())!!
                .groupValues[1]
    }
}
