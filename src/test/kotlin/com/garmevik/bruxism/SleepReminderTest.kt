/*
 * Checks the sleep reminder end to end under Robolectric. A saved Setting that picks only
 * tomorrow's weekday makes scheduleNext set an alarm at 06:30 on that day. SleepRemindReceiver
 * posts a notification only when today is among the chosen days.
 */
package com.garmevik.bruxism

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SleepReminderTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun schedulesChosenDayAndNotifiesOnChosenDayOnly() {
        // Maps Calendar's Sunday=1…Saturday=7 to Monday=1…Sunday=7, the numbering the Setting days
        // use here. For example, Monday 2 gives (2+5)%7+1 = 1 and Sunday 1 gives 7.
        val today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
        // The day after today, wrapping 7 to 1, so the alarm must land on tomorrow.
        val other = today % 7 + 1
        SleepReminder.save(ctx, SleepReminder.Setting(true, setOf(other), 6, 30))
        SleepReminder.scheduleNext(ctx)
        val at = shadowOf(ctx.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!.triggerAtTime
        val cal = Calendar.getInstance().apply { timeInMillis = at }
        assertEquals(other, (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1)
        assertEquals(listOf(6, 30), listOf(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)))

        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // Today is not a chosen day yet, so this broadcast must post nothing.
        SleepRemindReceiver().onReceive(ctx, Intent("com.garmevik.bruxism.SLEEP_REMIND"))
        assertEquals(0, nm.allNotifications.size)
        SleepReminder.save(ctx, SleepReminder.Setting(true, setOf(today), 6, 30))
        SleepRemindReceiver().onReceive(ctx, Intent("com.garmevik.bruxism.SLEEP_REMIND"))
        assertEquals("睡眠提醒", shadowOf(nm.allNotifications.single()).contentTitle)
    }
}
