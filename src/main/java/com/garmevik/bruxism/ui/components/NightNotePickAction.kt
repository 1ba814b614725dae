/*
 * Binds one dimension to onPick, giving a no-argument callback that reports it.
 */
package com.garmevik.bruxism.ui.components

import com.garmevik.bruxism.NightNoteDim

internal class NightNotePickAction(

    private val onPick: (NightNoteDim) -> Unit,

    private val dim: NightNoteDim,

) : () -> Unit {

    override fun invoke() {

        onPick(dim)

    }

}
