/*
 * A stateless click handler that does nothing, for slots that require an action.
 */
package com.garmevik.bruxism.ui.screens

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
