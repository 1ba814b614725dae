package com.garmevik.bruxism

import kotlinx.coroutines.Job

/** 顺序化用的 join-previous：等上一个协程结束再执行 block。 */
internal suspend fun awaitPreviousJob(previous: Job?, block: suspend () -> Unit) {
    try {
        // Null or no longer active previous runs block immediately, without waiting.
        previous?.takeIf { it.isActive }?.join()
    } catch (e: Exception) {
        // 等待失败时仍继续执行 block
    }
    block()
}
