package com.garmevik.bruxism

import android.content.Context

/** 语音提示开关（设置页），存于 App 设置。 */
object VoicePrompt {
    private const val PREFS = "garmevik_app"
    private const val KEY_ENABLED = "voice_prompt_enabled"

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }
}
