/*
 * Decides when per-night notes are uploaded to or deleted from the cloud, without doing any I/O
 * itself. The caller keeps a State, stores it under the listed preference keys, runs the network
 * calls and feeds each outcome back through the after* functions. onStartup picks an Action from
 * the flags. itemsForSave and syncItems build NightNoteUpload rows, where empty content means the
 * row should be deleted. afterSave queues row deletes, and the result functions clear or set the
 * pending flags, so each save should be followed by afterSave and then afterSaveUpload with the
 * upload outcome.
 */
package com.garmevik.bruxism

/**
 * 每晚标签备注的同步决策（纯逻辑层）。
 *
 * - 开关 + 待上传 + 待删除的状态机：开启时上传全部标签；上传失败记为待上传；
 *   关闭开关后记为待删除云端全部标签。
 * - 每条标签按「夜 + 维度」为行粒度：新增/修改 = 上传该行，清空该条 = 删除该行。
 *
 * **纯逻辑、无 Android 依赖**（不使用 {@code android.util.Log}，也不触碰
 * {@code SharedPreferences}），网络与持久化由调用方负责。
 */
object NightNotesSync {

    /** SharedPreferences 名。 */
    const val PREFS_NAME = "garmevik_app"

    /** 开关键（Boolean）。 */
    const val KEY_ENABLED = "upload_night_notes"

    /** 待删除标记键（Boolean，关闭开关后待删云端全部标签）。 */
    const val KEY_DELETE_PENDING = "upload_night_notes_delete_pending"
    /** 待上传标记键（Boolean，上传失败兜底，下次启动时补传）。 */
    const val KEY_UPLOAD_PENDING = "upload_night_notes_upload_pending"
    /** 单条待删集合键（StringSet，每条为 nightKey|dim）。 */
    const val KEY_ROW_DELETES = "upload_night_notes_row_deletes"

    /** 同步开关默认值。 */
    const val DEFAULT_ENABLED = true

    /** 复合键分隔符（nightKey 与 dim 之间）。 */
    private const val ROW_SEP = "|"

    /** 夜键（YYYY-MM-DD），用于解析单条待删复合键。 */
    private val DATE_KEY_RE = Regex("\\d{4}-\\d{2}-\\d{2}")

    /** 构造「夜 + 维度」的单条待删复合键（存入 KEY_ROW_DELETES）。 */
    fun rowKey(nightKey: String, dim: String): String = "$nightKey$ROW_SEP$dim"

    /** 解析单条待删复合键；非法（缺分隔/夜键格式不对）→ null。 */
    fun parseRowKey(key: String): Pair<String, String>? {
        // For "2024-01-05|grind", sep is 10. A missing separator (-1), one at index 0 (no night)
        // or one as the last character (no dim) is rejected.
        val sep = key.indexOf(ROW_SEP)
        if (sep <= 0 || sep >= key.length - ROW_SEP.length) return null
        val nightKey = key.substring(0, sep)
        val dim = key.substring(sep + ROW_SEP.length)
        // "abc|x" is rejected here because the night part is not a date shape.
        if (!nightKey.matches(DATE_KEY_RE)) return null
        // 维度里不应再含分隔符（防 nightKey|dim 拼出第二个 |）。
        if (dim.contains(ROW_SEP[0])) return null
        return nightKey to dim
    }

    /** 该决策是否属于上传类。 */
    fun isUpload(action: Action): Boolean =
        action == Action.UPLOAD_ALL || action == Action.RETRY_UPLOAD

    /** 纯状态快照。 */
    data class State(
        val enabled: Boolean = DEFAULT_ENABLED,
        val uploadPending: Boolean = false,
        val deletePending: Boolean = false,
        /** 单条待删集合：每条为 nightKey|dim。 */
        val rowDeletesPending: Set<String> = emptySet(),
    )

    /** 后续要执行的动作。 */
    enum class Action {
        NONE,
        UPLOAD_ALL,       // 开启状态 → 上传全部标签
        RETRY_UPLOAD,     // 补上次失败的上传
        DELETE_CLOUD,     // 关闭开关后 → 删云端全部标签
    }

    /** 持久化值 → 生效开关（null=未存=默认开启）。 */
    fun enabledOrDefault(stored: Boolean?): Boolean = stored ?: DEFAULT_ENABLED

    /** 启动时根据状态决定要执行的动作。 */
    fun onStartup(state: State): Action = when {
        // When disabled, only a pending cloud delete produces work and uploadPending is ignored.
        // When enabled, an earlier failed upload wins over a plain full upload.
        !state.enabled -> if (state.deletePending) Action.DELETE_CLOUD else Action.NONE
        state.uploadPending -> Action.RETRY_UPLOAD
        else -> Action.UPLOAD_ALL
    }

    /**
     * 把一条标签（夜 + 维度 + 文本）转成上传项；夜键格式不对或维度未知 → null。
     * 空内容仍返回内容为空的上传项。
     */
    fun itemFor(
        dateKey: String,
        dimId: String,
        text: String,
        dims: Collection<String>,
        maxLen: Int,
    ): NightNoteUpload? {
        if (!dateKey.matches(DATE_KEY_RE)) return null
        // dimId must appear in the caller-supplied dims; an empty dims list rejects everything.
        if (dims.none { it == dimId }) return null
        // Empty content is kept on purpose so that a cleared note becomes a delete row.
        val trimmed = text.trim().take(maxLen)
        return NightNoteUpload(dateKey, dimId, trimmed)
    }

    /**
     * 新增/修改一条后的上传项；开关关闭时为空。
     */
    fun itemsForSave(
        state: State,
        dateKey: String,
        dimId: String,
        text: String,
        dims: Collection<String>,
        maxLen: Int,
    ): List<NightNoteUpload> {
        if (!state.enabled) return emptyList()
        return listOfNotNull(itemFor(dateKey, dimId, text, dims, maxLen))
    }

    /**
     * 本地全部非空标签。
     * 排序：先按夜升序，同夜内按维度升序。
     */
    fun allItems(
        notes: Map<String, Map<String, String>>,
        dims: Collection<String>,
        maxLen: Int,
    ): List<NightNoteUpload> {
        val out = mutableListOf<NightNoteUpload>()
        for ((nightKey, byDim) in notes) {
            for ((dimId, text) in byDim) {
                val item = itemFor(nightKey, dimId, text, dims, maxLen) ?: continue
                // Blank notes are skipped, so allItems never yields delete rows.
                if (item.content.isNotEmpty()) out.add(item)
            }
        }
        return out.sortedWith(compareBy({ it.nightKey }, { it.dim }))
    }

    /**
     * 全量同步：本地非空标签 + 本地已不存在的单条待删（内容为空）。开关关闭则为空。
     */
    fun syncItems(
        state: State,
        notes: Map<String, Map<String, String>>,
        dims: Collection<String>,
        maxLen: Int,
    ): List<NightNoteUpload> {
        if (!state.enabled) return emptyList()
        val out = allItems(notes, dims, maxLen).toMutableList()
        // Pending deletes for rows that still have local content are dropped, because their upload
        // row supersedes them. The rest become empty-content rows, and malformed keys and unknown
        // dims are discarded. Example: with pending {"2024-01-05|a"} and no local note for that
        // row, the row ("2024-01-05", "a", "") is added.
        val localRows = out.map { rowKey(it.nightKey, it.dim) }.toSet()
        state.rowDeletesPending
            .filterNot { it in localRows }
            .mapNotNull { key ->
                val (nightKey, dim) = parseRowKey(key) ?: return@mapNotNull null
                if (dims.none { it == dim }) return@mapNotNull null
                NightNoteUpload(nightKey, dim, "")
            }
            .forEach { out.add(it) }
        // The list is re-sorted so that delete rows fall into night-then-dim order alongside the
        // uploads.
        return out.sortedWith(compareBy({ it.nightKey }, { it.dim }))
    }

    /**
     * Sets deletePending so that onStartup returns DELETE_CLOUD until afterDelete reports success.
     * uploadPending and the row deletes are left as they are.
     */
    fun afterConfirmDisable(state: State): State =
        state.copy(enabled = false, deletePending = true)

    /**
     * Clears deletePending, so a cloud delete that has not yet run is dropped, and onStartup
     * returns an upload action instead.
     */
    fun afterEnable(state: State): State =
        state.copy(enabled = true, deletePending = false)

    /** 单条保存（空内容 = 删除该行）。 */
    fun afterSave(state: State, item: NightNoteUpload): State {
        // Only an empty save while enabled queues a row delete; non-empty saves and saves while
        // disabled return the state unchanged.
        if (item.content.isNotEmpty() || !state.enabled) return state
        return state.copy(rowDeletesPending = state.rowDeletesPending + rowKey(item.nightKey, item.dim))
    }

    fun afterSaveUpload(state: State, item: NightNoteUpload, success: Boolean): State {
        // 成功后清掉待上传标记及该条的待删。
        return if (success) {
            state.copy(
                uploadPending = false,
                rowDeletesPending = state.rowDeletesPending - rowKey(item.nightKey, item.dim),
            )
        } else {
            // A failure marks uploadPending only while enabled, so onStartup retries it later.
            if (state.enabled) state.copy(uploadPending = true) else state
        }
    }

    fun afterSyncBatch(state: State, success: Boolean): State {
        return if (success) {
            // Success clears every row delete, because syncItems sent all of them in the batch.
            state.copy(
                uploadPending = false,
                rowDeletesPending = emptySet(),
            )
        } else {
            if (state.enabled) state.copy(uploadPending = true) else state
        }
    }

    fun afterDelete(state: State, success: Boolean): State {
        return if (success) {
            // Removing all cloud notes also makes the queued row deletes moot. A failure re-marks
            // deletePending only while the switch is still off.
            state.copy(deletePending = false, rowDeletesPending = emptySet())
        } else {
            if (!state.enabled) state.copy(deletePending = true) else state
        }
    }
}
