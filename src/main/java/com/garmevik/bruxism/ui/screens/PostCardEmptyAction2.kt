/*
 * Another no-op callback object, returning Unit without any effect.
 */
package com.garmevik.bruxism.ui.screens

private object PostCardEmptyAction2 : Function0<Unit> {
    override fun invoke() {}
}
