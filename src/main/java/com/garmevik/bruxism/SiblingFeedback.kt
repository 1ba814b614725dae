package com.garmevik.bruxism

/**
 * 对方打标后的回传反馈。
 */
data class SiblingFeedback(
    /** rank → 标签 */
    val labelByRank: Map<Int, String>,
    /** 按 rank 列出的片段 */
    val clipsByRank: List<Clip>
)
