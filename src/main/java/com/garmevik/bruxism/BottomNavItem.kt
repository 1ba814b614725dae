/*
 * Holds one navigation entry: the target screen, its label text and a composable icon lambda.
 */
package com.garmevik.bruxism

import androidx.compose.runtime.Composable

data class BottomNavItem(
    val screen: Screen,
    val label: String,
    val icon: @Composable () -> Unit,
)
