/*
 * Third no-op callback object, doing nothing when invoked.
 */
package com.garmevik.bruxism.ui.screens

private object PostCardEmptyAction3 : Function0<Unit> {
    override fun invoke() {}
}
