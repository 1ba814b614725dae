/*
 * Turns a per-comment key function into an index-based one.
 */
package com.garmevik.bruxism.ui.screens

import com.garmevik.bruxism.api.PigeonClient

internal class ItemKeyAt(
        private val key: (PigeonClient.Comment) -> Any,
        private val items: List<PigeonClient.Comment>,
    ) : (Int) -> Any {
        /**
         * An index outside items throws IndexOutOfBoundsException.
         */
        override fun invoke(i: Int): Any = key(items[i])
    }
