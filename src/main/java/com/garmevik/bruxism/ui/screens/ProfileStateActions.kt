/*
 * Small helpers for the profile and settings screens that read or write Compose MutableState
 * holders passed in by the caller, plus three WeChat binding actions. The getters and setters only
 * touch .value, so the caller owns every holder, and each write triggers recomposition wherever
 * that state is read. refreshWechatStatus and unbindWechat run AuthManager calls in the caller's
 * coroutine scope and write the outcome back into the given holders. bindWechat leaves wxBusy true
 * when sending succeeds, so whatever handles the authorisation result must clear it.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.AuthManager
import com.garmevik.bruxism.api.WeChatClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State reads and writes of the profile and settings screens (each names the state it touches).
internal fun setEditingNickname(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setNicknameInput(s: MutableState<String>, v: String) { s.value = v }
internal fun nicknameInputValue(s: MutableState<String>): String = s.value
internal fun setShowWechatDialog(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setShowLogoutDialog(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setShowAboutDialog(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setShowContactQr(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setShowFriends(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setShowLogin(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setShowRegionPicker(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setShowBindPhone(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun currentSession(s: MutableState<AuthManager.UserSession?>): AuthManager.UserSession? = s.value
internal fun isWxBound(s: MutableState<Boolean>): Boolean = s.value
internal fun wxBusyValue(s: MutableState<Boolean>): Boolean = s.value
internal fun setWxBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun isUploadingAvatar(s: MutableState<Boolean>): Boolean = s.value
internal fun setShowDeleteAccountDialog(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setShowDisableNotesDialog(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun deleteConfirmTextValue(s: MutableState<String>): String = s.value
internal fun setDeleteConfirmText(s: MutableState<String>, v: String) { s.value = v }
internal fun isDeletingAccount(s: MutableState<Boolean>): Boolean = s.value

/** Reads the WeChat binding status into wxBound and wxNickname. */
internal fun refreshWechatStatus(
    scope: CoroutineScope, context: Context, wxBound: MutableState<Boolean>, wxNickname: MutableState<String?>
) {
    // launch returns at once; both holders are written together only after wechatStatus completes,
    // and neither is written if the scope is cancelled first.
    scope.launch {
        val (bound, nick) = AuthManager.wechatStatus(context)
        wxBound.value = bound
        wxNickname.value = nick
    }
}

/** Starts the WeChat authorisation; the result arrives through WeChatClient.authResults. */
internal fun bindWechat(context: Context, wxBusy: MutableState<Boolean>) {
    // Raised before sending so the busy state shows immediately; it is cleared here only when
    // sendAuth reports that authorisation could not start.
    wxBusy.value = true
    if (!WeChatClient.sendAuth(context)) {
        wxBusy.value = false
        Toast.makeText(context, "未检测到微信或版本过低", Toast.LENGTH_SHORT).show()
    }
}

/** Unbinds WeChat and closes its dialog. */
internal fun unbindWechat(
    scope: CoroutineScope, wxBusy: MutableState<Boolean>, context: Context, showWechatDialog: MutableState<Boolean>,
    wxBound: MutableState<Boolean>, wxNickname: MutableState<String?>
) {
    // Set synchronously, before the coroutine starts, so the busy state is visible for the whole
    // unbind call.
    wxBusy.value = true
    scope.launch {
        val err = AuthManager.wechatUnbind(context)
        // Busy and the dialog are reset on both outcomes; only a null err clears the bound flag
        // and nickname, and a non-null err is shown unchanged in a long toast.
        wxBusy.value = false
        showWechatDialog.value = false
        if (err == null) {
            wxBound.value = false; wxNickname.value = ""
            Toast.makeText(context, "已解绑微信", Toast.LENGTH_SHORT).show()
        } else Toast.makeText(context, err, Toast.LENGTH_LONG).show()
    }
}
