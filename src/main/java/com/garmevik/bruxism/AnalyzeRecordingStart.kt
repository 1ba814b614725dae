/*
 * Clamps a start stamp for analysis: -5 or 0 give 0, while 1200 stays 1200.
 */
package com.garmevik.bruxism

/** 分析请求的录制开始戳：有效值原样保留，非正值用 0。 */
object AnalyzeRecordingStart {
    fun fieldValue(localValue: Long): Long = if (localValue > 0) localValue else 0L
}
