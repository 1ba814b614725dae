/*
 * Callback that branches on isWxBound: bound accounts go to setShowWechatDialog with true, and the
 * rest go to bindWechat.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

internal class WechatBindAction(
    private val wxBound: MutableState<Boolean>,
    private val showWechatDialog: MutableState<Boolean>,
    private val context: Context,
    private val wxBusy: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (isWxBound(wxBound)) {
            setShowWechatDialog(showWechatDialog, true)
        } else {
            // Only the busy flag is passed along, and wxBound is not changed here.
            bindWechat(context, wxBusy)
        }
    }
}
