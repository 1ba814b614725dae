/*
 * No-op callback object: invoking it does nothing and returns Unit.
 */
package com.garmevik.bruxism.ui.screens

private object PostCardEmptyAction1 : Function0<Unit> {
    override fun invoke() {}
}
