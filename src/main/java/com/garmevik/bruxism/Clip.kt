/*
 * Holds a clip's rank and start offset in seconds, and micros defaults to 0.
 */
package com.garmevik.bruxism

data class Clip(val rank: Int, val startSeconds: Double, val micros: Int = 0)
