/*
 * Callback that opens the remind dialog by writing true straight into its state, after
 * SleepReminder.ensureChannel runs on every request.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.garmevik.bruxism.SleepReminder

internal class ShowRemindAction(
    private val context: Context,
    private val showRemindDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        SleepReminder.ensureChannel(context)
        showRemindDialog.value = true
    }
}
