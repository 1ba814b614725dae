/*
 * Persists manual per-night notes as a single JSON string in private SharedPreferences, nested
 * first by date key and then by dimension id. load reads and parses that string and turns any
 * failure into an empty map. set reloads the whole map, applies one change, rewrites the full
 * document through save and returns the updated map, so every write is a read-modify-write of all
 * nights.
 */
package com.garmevik.bruxism

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * 每晚手动备注本地存储（SharedPreferences）。
 *
 * 格式:
 * {@code {"YYYY-MM-DD": {"<维度 id>": "备注文本"}}}
 */
object NightNotesStore {
    private const val TAG = "GARMEVIK_NightNotes"
    private const val PREFS_NAME = "bruxism_night_notes"
    private const val KEY_NOTES = "notes_json"
    const val MAX_LEN = 200

    /**
     * Checks only the digit shape, so a key like 9999-99-99 passes; there is no calendar check.
     */
    private val DATE_KEY_RE = Regex("\\d{4}-\\d{2}-\\d{2}")

    /** 按夜聚合的所有备注。 */
    fun load(context: Context): Map<String, Map<String, String>> {
        return try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val raw = prefs.getString(KEY_NOTES, null)
            // A missing or blank value skips parsing; malformed JSON throws inside parse and is
            // caught below.
            if (raw.isNullOrBlank()) emptyMap() else parse(raw)
        } catch (e: Exception) {
            Log.w(TAG, "备注读取失败: ${e.message}")
            emptyMap()
        }
    }

    private fun parse(raw: String): Map<String, Map<String, String>> {
        val root = JSONObject(raw)
        val out = LinkedHashMap<String, Map<String, String>>()
        root.keys().forEach { dateKey ->
            if (!DATE_KEY_RE.matches(dateKey)) return@forEach
            // A value under a valid date key that is not a JSON object is skipped.
            val nightObj = root.optJSONObject(dateKey) ?: return@forEach
            val dims = LinkedHashMap<String, String>()
            nightObj.keys().forEach { dimId ->
                if (NightNoteDim.byId(dimId) == null) return@forEach
                val text = nightObj.optString(dimId).trim()
                // The text is trimmed before it is cut to MAX_LEN, and texts left blank are
                // dropped rather than stored.
                if (text.isNotEmpty()) dims[dimId] = text.take(MAX_LEN)
            }
            // Nights with no surviving dimensions are left out, so loaded maps never hold empty
            // nights.
            if (dims.isNotEmpty()) out[dateKey] = dims
        }
        return out
    }

    /**
     * 保存某晚某维度。空字符串 = 删除该维度（若该晚无剩余维度则整夜删除）。
     */
    fun set(context: Context, dateKey: String, dimId: String, text: String): Map<String, Map<String, String>> {
        val all = load(context).toMutableMap()
        // Invalid keys return the current data with nothing written.
        if (!DATE_KEY_RE.matches(dateKey) || NightNoteDim.byId(dimId) == null) return all

        val night = (all[dateKey] ?: emptyMap()).toMutableMap()
        val trimmed = text.trim().take(MAX_LEN)

        // A text that is empty after trimming deletes the dimension, the same way an explicit
        // empty string does.
        if (trimmed.isEmpty()) {
            night.remove(dimId)
        } else {
            night[dimId] = trimmed
        }

        if (night.isEmpty()) {
            all.remove(dateKey)
        } else {
            all[dateKey] = night
        }

        save(context, all)
        return all
    }

    private fun save(context: Context, all: Map<String, Map<String, String>>) {
        try {
            val root = JSONObject()
            for ((dateKey, dims) in all) {
                val nightObj = JSONObject()
                for ((dimId, text) in dims) {
                    nightObj.put(dimId, text)
                }
                root.put(dateKey, nightObj)
            }
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // commit writes synchronously and reports failure only through the log, so set still
            // returns the new map even if it was not stored.
            val ok = prefs.edit().putString(KEY_NOTES, root.toString()).commit()
            if (!ok) Log.w(TAG, "备注落盘失败(commit=false)")
        } catch (e: Exception) {
            Log.w(TAG, "备注保存失败: ${e.message}")
        }
    }
}
