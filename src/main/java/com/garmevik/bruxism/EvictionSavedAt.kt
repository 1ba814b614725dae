/*
 * Keys ids by their saved stamp, so ascending sorts place smaller stamps first.
 */
package com.garmevik.bruxism

/** 次级排序键：按 savedAt，缺省为 0。 */
internal class EvictionSavedAt(private val savedAtById: Map<String, Long>) : (String) -> Comparable<*> {
    override fun invoke(id: String) = savedAtById[id] ?: 0L
}
