package com.garmevik.bruxism

// 标记点数据类。
// startSeconds：标记的起点（秒）。
// micros：该标记对应的微秒值。
// label：标注文本。
data class Mark(val startSeconds: Double, val micros: Int, val label: String)
