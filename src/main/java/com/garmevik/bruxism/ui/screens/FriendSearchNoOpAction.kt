/*
 * A stateless do-nothing callback, visible only within its file.
 */
package com.garmevik.bruxism.ui.screens

private object FriendSearchNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
