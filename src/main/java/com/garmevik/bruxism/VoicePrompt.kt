package com.garmevik.bruxism

import android.content.Context
import android.media.MediaPlayer
import com.garmevik.bruxism.api.BruxismClient

/** 语音提示开关（设置页），存于 App 设置；开启时新分析的趋势改善或上升播一条语音。 */
object VoicePrompt {
    private const val PREFS = "garmevik_app"
    private const val KEY_ENABLED = "voice_prompt_enabled"
    private const val KEY_LAST_NIGHT = "voice_prompt_last_night"

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    /**
     * [result] has just been analysed and heads [history]: an improved or degraded trend plays one
     * clip of its case, picked at random, on the media stream; at most once a night (NightKey).
     */
    fun onNewResult(context: Context, history: List<BruxismClient.AnalysisResult>, result: BruxismClient.AnalysisResult) {
        val alert = computeTrendAlert(history, result.jobId) ?: return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val night = NightKey.ofResult(result.recordingStartedAt, result.savedAt)
        if (!isEnabled(context) || prefs.getString(KEY_LAST_NIGHT, null) == night) return
        val clips = when {
            alert.kind == AlertKind.DEGRADED -> listOf(R.raw.voice_xiazhi_up)
            alert.streak >= 2 -> listOf(R.raw.voice_ameng_streak, R.raw.voice_xiazhi_streak)
            else -> listOf(R.raw.voice_ameng_improved, R.raw.voice_xiazhi_improved)
        }
        // MediaPlayer.create plays with media attributes, so the media volume applies.
        val player = MediaPlayer.create(context, clips.random()) ?: return
        player.setOnCompletionListener { it.release() }
        player.start()
        prefs.edit().putString(KEY_LAST_NIGHT, night).apply()
    }
}
