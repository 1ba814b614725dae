/*
 * Returns 0 for ids missing from savedAtById and 1 for ids present in it.
 */
package com.garmevik.bruxism

/** 淘汰排序键：不在 savedAtById 中的排在前面。 */
internal class EvictionPresence(private val savedAtById: Map<String, Long>) : (String) -> Comparable<*> {
    override fun invoke(id: String) = if (savedAtById.containsKey(id)) 1 else 0
}
