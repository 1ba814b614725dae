/*
 * Adapts a per-comment contentType function to an index lookup; index i reads items[i], so
 * out-of-range indexes throw.
 */
package com.garmevik.bruxism.ui.screens

import com.garmevik.bruxism.api.PigeonClient

internal class ItemContentTypeAt(
        private val contentType: (PigeonClient.Comment) -> Any?,
        private val items: List<PigeonClient.Comment>,
    ) : (Int) -> Any? {
        override fun invoke(i: Int): Any? = contentType(items[i])
    }
