/*
 * Describes one selectable sound: its id, display name, source URL and icon resource.
 */
package com.garmevik.bruxism.ui.screens

internal data class SoundOption(
    val id: String,
    val name: String,
    val url: String,
    val iconRes: Int
)
