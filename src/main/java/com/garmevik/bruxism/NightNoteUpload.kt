/*
 * Holds one night note as three plain strings: night key, dimension and content.
 */
package com.garmevik.bruxism

data class NightNoteUpload(
    val nightKey: String,
    val dim: String,
    val content: String,
)
