/*
 * Keeps one sleep reminder setting in SharedPreferences and turns it into a single pending alarm.
 * scheduleNext loads the setting, nextTrigger walks forward from now to the first future time on a
 * selected weekday, and AlarmManager then fires a broadcast to SleepRemindReceiver at that moment.
 * Every alarm uses the same PendingIntent, so a new schedule replaces the old one and cancel
 * removes it. Each alarm fires once, so the following reminder exists only if scheduleNext runs
 * again. showNotification creates the channel before posting to it.
 */
package com.garmevik.bruxism

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import java.util.Calendar

/**
 * 睡眠提醒：设置存 SharedPreferences；AlarmManager 在下一个选中日的设定时刻触发 SleepRemindReceiver。
 * 星期编号 1=周一 … 7=周日。
 */
object SleepReminder {
    private const val PREFS = "garmevik_sleep_remind"
    private const val CHANNEL_ID = "garmevik_sleep_remind"
    private const val NOTIFICATION_ID = 2001
    /**
     * Indexed by day number minus one, so day 1 maps to index 0.
     */
    private val DAY_NAMES = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    /**
     * The defaults are off, all seven days, at 22:30; summary sorts the days and writes "every
     * day" only when all seven are chosen.
     */
    data class Setting(
        val enabled: Boolean = false,
        val days: Set<Int> = (1..7).toSet(),
        val hour: Int = 22,
        val minute: Int = 30,
    ) {
        /** 例："每天 22:30"、"周一、周三 22:30"；未开启为"未开启"。 */
        fun summary(): String = if (!enabled || days.isEmpty()) "未开启"
            else (if (days.size == 7) "每天" else days.sorted().joinToString("、") { DAY_NAMES[it - 1] }) +
                String.format(" %02d:%02d", hour, minute)
    }

    /**
     * Missing keys fall back to the Setting defaults, and stored strings that do not parse as Int
     * are dropped. A saved empty set stays empty rather than reverting to all days.
     */
    fun load(context: Context): Setting {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val d = Setting()
        return Setting(
            p.getBoolean("enabled", d.enabled),
            p.getStringSet("days", null)?.mapNotNull { it.toIntOrNull() }?.toSet() ?: d.days,
            p.getInt("hour", d.hour),
            p.getInt("minute", d.minute),
        )
    }

    /**
     * Days are written as strings because SharedPreferences has no integer set. apply updates the
     * in-memory copy at once, so a following load or scheduleNext sees the new values.
     */
    fun save(context: Context, setting: Setting) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", setting.enabled)
            .putStringSet("days", setting.days.map { it.toString() }.toSet())
            .putInt("hour", setting.hour)
            .putInt("minute", setting.minute)
            .apply()
    }

    /** 下一次触发时刻（毫秒）；未开启或没选日期时为 null。 */
    private fun nextTrigger(s: Setting, now: Long = System.currentTimeMillis()): Long? {
        if (!s.enabled || s.days.isEmpty()) return null
        // Starts from today at the chosen hour and minute, with seconds and milliseconds cleared.
        val cal = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, s.hour); set(Calendar.MINUTE, s.minute)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // Calendar 的周日为 1，换成 1=周一 … 7=周日
        while (cal.timeInMillis <= now || (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1 !in s.days) {
            // Example: now is Wednesday 23:00 with days {1, 3} at 22:30. Today's 22:30 is already
            // past, and Thursday through Sunday are not selected, so the loop stops at Monday
            // 22:30.
            cal.add(Calendar.DAY_OF_MONTH, 1)
        }
        return cal.timeInMillis
    }

    /**
     * Request code 0 and the fixed action make every call produce a matching PendingIntent.
     * FLAG_UPDATE_CURRENT reuses it, which is what lets a new alarm replace the old one.
     */
    private fun pendingIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, 0,
        Intent(context, SleepRemindReceiver::class.java).setAction("com.garmevik.bruxism.SLEEP_REMIND"),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /** 按已存设置排定下一次提醒；未开启时取消。 */
    fun scheduleNext(context: Context) {
        // cancel returns Unit, so this returns early. A disabled setting or an empty day set
        // clears any alarm already pending.
        val at = nextTrigger(load(context)) ?: return cancel(context)
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // Before Android 12 exact alarms need no runtime check. From 12 on, without that
        // permission, the inexact call is used and may fire later than the set time. Both variants
        // still fire in Doze.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pendingIntent(context))
        } else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pendingIntent(context))
    }

    fun cancel(context: Context) {
        context.getSystemService(AlarmManager::class.java)?.cancel(pendingIntent(context))
    }

    /** 下一次提醒的文字，如"周三 22:30"；没有排定时为空串。 */
    fun nextTriggerText(context: Context): String {
        // Uses the same computation as scheduleNext, so the text matches the alarm that
        // scheduleNext would set at this moment.
        val at = nextTrigger(load(context)) ?: return ""
        val cal = Calendar.getInstance().apply { timeInMillis = at }
        // The index here is 0-based: Calendar's Monday (2) gives 0, which is 周一, and Sunday (1)
        // gives 6, which is 周日.
        return DAY_NAMES[(cal.get(Calendar.DAY_OF_WEEK) + 5) % 7] +
            String.format(" %02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
    }

    /** 提醒通知渠道，带提醒音效。 */
    fun ensureChannel(context: Context) {
        // Creating a channel whose id already exists keeps that channel's user-visible settings,
        // so calling this on every notification does not reset them.
        val channel = NotificationChannel(CHANNEL_ID, "睡眠提醒", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "到点提醒准备睡觉"
            setSound(
                Uri.parse("android.resource://${context.packageName}/${R.raw.sleep_remind}"),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
            )
        }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    fun showNotification(context: Context) {
        // The channel must exist before posting, otherwise the notification is not shown.
        ensureChannel(context)
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // setAutoCancel removes the notification when it is tapped, and tapping opens
        // MainActivity.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("睡眠提醒")
            .setContentText("该准备睡觉了，记得打开牙夜静开始整夜监测")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // The fixed id makes a new reminder replace an earlier one that is still shown.
        context.getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification)
    }
}
