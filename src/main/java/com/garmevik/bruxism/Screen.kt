/*
 * Names the app's five top-level screens.
 */
package com.garmevik.bruxism

enum class Screen { HOME, RESULTS, SETTINGS, SQUARE, PROFILE }
