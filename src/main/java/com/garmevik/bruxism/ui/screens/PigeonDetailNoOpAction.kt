/*
 * A shared callback that does nothing, for slots that need a lambda.
 */
package com.garmevik.bruxism.ui.screens

internal object PigeonDetailNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
