/*
 * A stateless do-nothing callback, private to this file.
 */
package com.garmevik.bruxism.ui.screens

private object FriendsScreenNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
