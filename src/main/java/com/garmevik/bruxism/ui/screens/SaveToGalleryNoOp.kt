/*
 * Callback taking a Boolean granted flag, which it ignores, doing nothing.
 */
package com.garmevik.bruxism.ui.screens

private object SaveToGalleryNoOp : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {}
}
