/*
 * Delays a block until a still-active earlier job has finished, so calls chained through it run
 * one after another. Only cancellation of the waiting caller stops the block. Any other exception
 * raised while joining is swallowed.
 */
package com.garmevik.bruxism

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job

/** 顺序化用的 join-previous：等上一个协程结束再执行 block。 */
internal suspend fun awaitPreviousJob(previous: Job?, block: suspend () -> Unit) {
    try {
        // A null or already finished job skips the wait entirely.
        previous?.takeIf { it.isActive }?.join()
    } catch (e: Exception) {
        // 调用方已被取消时不再执行 block
        if (e is CancellationException) throw e
    }
    block()
}
