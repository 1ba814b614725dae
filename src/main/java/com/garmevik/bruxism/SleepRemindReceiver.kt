/*
 * Handles the scheduled reminder broadcast. Other actions are ignored, and it stops when reminders
 * are disabled or no days are chosen. Otherwise it maps today to a Monday-first number 1–7,
 * notifies only on chosen days and always schedules the next run.
 */
package com.garmevik.bruxism

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.Calendar

/**
 * 定时广播接收器：在用户设定的时间触发。
 * 收到广播 → 判断今天是否在用户选的睡觉日 → 是则弹通知 → 重新安排下一次触发（形成循环）。
 */
class SleepRemindReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.i("SleepRemind", "receiver fired: action=${intent.action}")
        if (intent.action != "com.garmevik.bruxism.SLEEP_REMIND") return
        val r = SleepReminder.load(context)
        if (!r.enabled || r.days.isEmpty()) return

        // 今天星期几（1=周一 ... 7=周日）
        val cal = Calendar.getInstance()
        // Calendar numbers Sunday as 1, so the days are remapped to match the 1=Monday…7=Sunday
        // values stored in r.days.
        val today = when (cal.get(Calendar.DAY_OF_WEEK)) {
            Calendar.MONDAY -> 1; Calendar.TUESDAY -> 2
            Calendar.WEDNESDAY -> 3; Calendar.THURSDAY -> 4
            Calendar.FRIDAY -> 5; Calendar.SATURDAY -> 6
            else -> 7
        }
        Log.i("SleepRemind", "today=$today days=${r.days}")
        if (today in r.days) SleepReminder.showNotification(context)
        // Rescheduling also runs on days that are not chosen, which keeps the chain alive. The
        // early returns above skip it, so the chain ends once reminders are disabled.
        SleepReminder.scheduleNext(context)
    }
}
