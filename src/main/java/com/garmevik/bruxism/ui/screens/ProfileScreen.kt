/*
 * Renders the account tab: a user card, a menu of profile fields and features, and one dialog per
 * boolean flag, drawn after the Scaffold. When the login or friends screen is open, the composable
 * returns early, so the card list and every dialog below are skipped. The session is copied from
 * AuthManager into local state. It is kept current by a preferences listener, by explicit reloads
 * after each save or bind, and by clearing it on logout. WeChat binding is split in two:
 * bindWechat starts the external authorization, and a collector on WeChatClient.authResults
 * finishes it by exchanging the returned code.
 */
package com.garmevik.bruxism.ui.screens

import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garmevik.bruxism.BruxismViewModel
import com.garmevik.bruxism.R
import com.garmevik.bruxism.UpdateChecker
import com.garmevik.bruxism.api.AuthManager
import com.garmevik.bruxism.api.FriendClient
import com.garmevik.bruxism.api.WeChatClient
import com.garmevik.bruxism.ui.components.BindPhoneDialog
import com.garmevik.bruxism.ui.components.GenderMeta
import com.garmevik.bruxism.ui.components.GenderPickerDialog
import com.garmevik.bruxism.ui.components.RegionPickerDialog
import com.garmevik.bruxism.ui.components.SleepRemindDialog
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * The opt-in is required by TopAppBar, which Material3 marks as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(viewModel: BruxismViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A change listener is registered on this same preferences object below, so any write to it
    // reloads the session shown here.
    val prefs = AuthManager.prefs(ctx)
    val appState by viewModel.state.collectAsState()
    // The holder is kept as a State object, not only through the delegate on the next line, so it
    // can be handed to uploadProfileAvatar together with the upload flag and avatar version
    // holders.
    val sessionState = remember { mutableStateOf(AuthManager.getUserSession(ctx)) }
    var session by sessionState
    var showLogin by remember { mutableStateOf(false) }
    // An empty string means no pending ticket. It is set when a WeChat code exchange reports
    // needBind, is passed to LoginScreen as handedBindTicket, and is cleared when that screen
    // closes or a login finishes.
    var wxBindTicket by remember { mutableStateOf("") }
    // Held as a State object for the same reason as sessionState: the avatar upload coroutine
    // receives the holder itself.
    val uploadingAvatarState = remember { mutableStateOf(false) }
    var uploadingAvatar by uploadingAvatarState
    var editingNickname by remember { mutableStateOf(false) }
    var nicknameInput by remember { mutableStateOf("") }
    var showLogoutDialog by remember { mutableStateOf(false) }
    var showAboutDialog by remember { mutableStateOf(false) }
    var showContactQr by remember { mutableStateOf(false) }
    var showRemindDialog by remember { mutableStateOf(false) }
    var showFriends by remember { mutableStateOf(false) }
    // Both counts come from FriendClient.listFriends. A failed request leaves the previous numbers
    // in place, and logging out resets both to zero.
    var friendCount by remember { mutableIntStateOf(0) }
    var friendPending by remember { mutableIntStateOf(0) }
    var showGenderPicker by remember { mutableStateOf(false) }
    var showRegionPicker by remember { mutableStateOf(false) }
    // Both the gender and region pickers close before saveProfileField runs, so this flag is the
    // only guard against a second save starting while one is in flight.
    var savingProfile by remember { mutableStateOf(false) }
    // 微信绑定状态
    var wxBound by remember { mutableStateOf(false) }
    var wxNickname by remember { mutableStateOf("") }
    // Set by bindWechat and unbindWechat. While it is true, tapping the WeChat row cannot start
    // another authorization, and the unbind dialog cannot be dismissed.
    var wxBusy by remember { mutableStateOf(false) }
    var showWechatDialog by remember { mutableStateOf(false) }
    var showBindPhone by remember { mutableStateOf(false) }

    // This launches in the screen's scope, not the caller's effect scope, so a later change of uid
    // does not cancel a status request already in flight; its answer is dropped if the account
    // changed meanwhile.
    fun refreshWechatStatus() {
        // session is a delegated state read, so the check inside the coroutine sees the session
        // current after wechatStatus returns, not the one captured here.
        val uid = session?.uid
        scope.launch {
            val (bound, nick) = AuthManager.wechatStatus(ctx)
            if (session?.uid != uid) return@launch
            wxBound = bound
            wxNickname = nick
        }
    }

    // Only starts the external authorization, and wxBusy stays true until the authResults
    // collector receives a usable result. If sendAuth returns false, the flag is reset at once and
    // a toast reports that WeChat is missing or too old.
    fun bindWechat() {
        wxBusy = true
        if (!WeChatClient.sendAuth(ctx)) {
            wxBusy = false
            Toast.makeText(ctx, "未检测到微信或版本过低", Toast.LENGTH_SHORT).show()
        }
    }

    // The dialog closes whether the call succeeds or fails. On success, the bound flag and
    // nickname are cleared locally with no status refresh. Otherwise err carries the message that
    // is shown.
    fun unbindWechat() {
        wxBusy = true
        scope.launch {
            val err = AuthManager.wechatUnbind(ctx)
            wxBusy = false
            showWechatDialog = false
            if (err == null) {
                wxBound = false; wxNickname = ""
                Toast.makeText(ctx, "已解绑微信", Toast.LENGTH_SHORT).show()
            } else Toast.makeText(ctx, err, Toast.LENGTH_LONG).show()
        }
    }

    // 保存单项资料（性别或地区），保存中时忽略重复提交
    fun saveProfileField(gender: String?, region: String?) {
        if (savingProfile) return
        savingProfile = true
        // The server update comes first. The local profile and session change only if it does not
        // throw, so a failed save leaves the stored gender or region as it was. Callers pass null
        // for whichever field is not being edited.
        scope.launch {
            try {
                viewModel.client.updateProfile(gender = gender, region = region)
                AuthManager.updateLocalProfile(ctx, null, null, gender, region)
                // Reloading the session makes the menu subtitles show the saved value on the next
                // recomposition.
                session = AuthManager.getUserSession(ctx)
                Toast.makeText(ctx, "已保存", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(ctx, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                // The finally block resets the flag after failures as well, so the pickers can
                // save again.
                savingProfile = false
            }
        }
    }

    // Keyed on uid, so the status is fetched again after logging in or switching account. With no
    // session, nothing is fetched.
    LaunchedEffect(session?.uid) {
        if (session != null) {
            refreshWechatStatus()
        }
    }
    // 微信授权回调
    LaunchedEffect(Unit) {
        // This collector sits above the early returns; results that arrive while logged out belong to
        // the login screen. collectLatest abandons handling of an earlier result when a newer one
        // arrives. A WeChat user without an account is bound on the login screen (phone + code).
        WeChatClient.authResults.collectLatest { res ->
            if (res.isStale || session == null || showLogin) return@collectLatest
            // The busy flag is cleared before the null check, so an authorization that returns no
            // code still re-enables the WeChat row.
            wxBusy = false
            val code = res.code ?: return@collectLatest
            // Exchanging the code while a session exists is what completes the binding for the
            // current account.
            val r = AuthManager.wechatLogin(ctx, code)
            // There are three outcomes. Success refreshes the WeChat status. needBind stores the
            // ticket and opens the login screen. Anything else shows the server error, or a
            // generic retry message when there is none.
            if (r.success) {
                refreshWechatStatus()
                Toast.makeText(ctx, "微信绑定成功", Toast.LENGTH_SHORT).show()
            } else if (r.needBind) { wxBindTicket = r.bindTicket; showLogin = true }
            else Toast.makeText(ctx, r.error ?: "绑定失败，请重试", Toast.LENGTH_LONG).show()
        }
    }
    // Recomputed from the view model state on every recomposition and used as the subtitle of the
    // sleep reminder row.
    val remindSummary = appState.remind.summary()
    // Used only by the nickname dialog. It disables the save button and the nickname tap target
    // while a save is running.
    var busy by remember { mutableStateOf(false) }
    // Starts at 0 whenever this screen enters composition. AvatarCircle appends it as a query
    // parameter, so the model goes from url?v=0 to url?v=1 after an upload.
    val avatarVersionState = remember { mutableIntStateOf(0) }
    var avatarVersion by avatarVersionState
    // 监听登录状态变化，自动刷新UI
    DisposableEffect(Unit) {
        // The changed key is ignored, so every write to these preferences reloads the session. A
        // non-null session also closes the login screen, which covers a login completed outside
        // its own callback.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            session = AuthManager.getUserSession(ctx)
            if (session != null) showLogin = false
        }
        // Registered once per entry into composition and removed in onDispose, so the listener
        // never outlives the screen.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    // The picker returns null when the user backs out, and in that case nothing is uploaded.
    val avatarPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri: Uri? ->
        if (uri != null) {
            // The upload runs in the screen's scope and receives the state holders rather than
            // their values, so its writes to the upload flag, version and session reach this
            // screen.
            scope.launch {
                // 版本号变化使头像地址变化，触发重新加载
                uploadProfileAvatar(ctx, uri, viewModel, uploadingAvatarState, avatarVersionState, sessionState)
            }
        }
    }

    // ===== 登录界面 (全屏独立页面) =====
    if (showLogin) {
        // onClose clears the ticket as well, so a later plain login does not carry a stale WeChat
        // binding. onLoggedIn reloads the session and the WeChat status before showing a toast.
        LoginScreen(
            onClose = { showLogin = false; wxBindTicket = "" },
            onLoggedIn = { result ->
                showLogin = false
                wxBindTicket = ""
                session = AuthManager.getUserSession(ctx)
                refreshWechatStatus()
                val msg = when {
                    // The cases are checked in order. For example, a new account with
                    // movedRecordings = 5 gets the registration message mentioning 5 synced
                    // records. An existing account with 0 moved records gets the plain login
                    // message.
                    result.isNew && result.movedRecordings > 0 ->
                        "注册成功，已同步 ${result.movedRecordings} 条历史记录"
                    result.isNew -> "注册成功，欢迎使用牙夜静"
                    result.movedRecordings > 0 ->
                        "登录成功，已同步 ${result.movedRecordings} 条历史记录"
                    else -> "登录成功"
                }
                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
            },
            handedBindTicket = wxBindTicket,
        )
        // Returning here also leaves out the friend-count effect below. That effect re-enters
        // composition when the login screen closes, so friend counts are fetched again at that
        // point.
        return
    }

    // ===== 用户主页 =====
    val isLoggedIn = session != null

    // 登录状态变化时刷新好友数
    LaunchedEffect(isLoggedIn) {
        // A failed fetch is swallowed and keeps the old counts. Because this effect sits above the
        // friends-screen return, it stays active while that screen is open.
        if (isLoggedIn) {
            try {
                // A new FriendClient is built for each fetch, and no client is shared with the
                // onRefresh path below.
                val client = FriendClient(ctx)
                val r = client.listFriends()
                friendCount = r.items.size
                friendPending = r.pending
            } catch (_: Exception) {}
        } else {
            friendCount = 0
            friendPending = 0
        }
    }

    // 好友管理界面
    if (showFriends) {
        // onRefresh repeats the same fetch as the effect above, so the counts are current when the
        // user comes back to this screen.
        FriendsScreen(
            onBack = { showFriends = false },
            onRefresh = {
                scope.launch {
                    try {
                        val client = FriendClient(ctx)
                        val r = client.listFriends()
                        friendCount = r.items.size
                        friendPending = r.pending
                    } catch (_: Exception) {}
                }
            }
        )
        // While the friends screen is shown, none of the profile card or dialogs below are
        // composed.
        return
    }

    Scaffold(topBar = { TopAppBar(title = { Text("我的") }) }) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp, 16.dp)
        ) {

            // ---- 顶部用户卡片 ----
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
            ) {
                // A local copy lets the compiler smart-cast the delegated session to non-null for
                // the whole row.
                val s = session
                if (isLoggedIn && s != null) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(20.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 点击头像从相册选择新头像
                        AvatarCircle(
                            session = s,
                            size = 64.dp,
                            version = avatarVersion,
                            onClick = {
                                if (!uploadingAvatar) {
                                    // Taps are ignored while an upload is in progress. ImageOnly
                                    // limits the picker to images.
                                    avatarPicker.launch(
                                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                    )
                                }
                            }
                        )
                        Spacer(Modifier.width(16.dp))
                        Column(Modifier.weight(1f)) {
                            // When the nickname is blank, the masked phone is shown instead, and
                            // when both are blank the text is empty. Tapping it opens the edit
                            // dialog pre-filled with the current nickname.
                            Text(
                                s.nickname.orEmpty().ifBlank { maskPhone(s.phone.orEmpty()) },
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.clickable(enabled = !busy) {
                                    nicknameInput = s.nickname.orEmpty()
                                    editingNickname = true
                                }
                            )
                            Spacer(Modifier.height(2.dp))
                            Text(
                                if (uploadingAvatar) "头像上传中..." else "点击头像更换，点击昵称修改",
                                fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                } else {
                    // 未登录提示
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { showLogin = true }
                            .padding(20.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The whole row is clickable, and tapping it opens the login screen.
                        Column(Modifier.weight(1f)) {
                            Text("未登录", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(2.dp))
                            Text(
                                "请登录以同步云端数据",
                                fontSize = 14.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        Icon(
                            Icons.Default.ChevronRight,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // ---- 功能入口 ----
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
            ) {
                if (isLoggedIn) {
                    // When the label is empty, the gender row shows the not-set text. Tapping any
                    // of these profile rows opens its picker or dialog.
                    ProfileMenuItem(Icons.Default.Person, "性别", GenderMeta.label(session?.gender.orEmpty()).ifBlank { "未设置" }) {
                        showGenderPicker = true
                    }
                    ProfileMenuItem(Icons.Default.LocationOn, "地区", session?.region.orEmpty().ifBlank { "未设置" }) {
                        showRegionPicker = true
                    }
                    // The phone row acts only when no phone is stored. With a phone bound, tapping
                    // it does nothing.
                    val phone = session?.phone.orEmpty()
                    ProfileMenuItem(Icons.Default.Phone, "手机号", if (phone.isBlank()) "未绑定" else maskPhone(phone)) {
                        if (phone.isBlank()) showBindPhone = true
                    }
                    ProfileMenuItem(
                        Icons.Default.AccountCircle,
                        "微信",
                        if (wxBound) {
                            if (wxNickname.isNotBlank()) "已绑定 $wxNickname" else "已绑定"
                        } else "未绑定"
                    ) {
                        // A bound account opens the unbind confirmation. An unbound one starts
                        // authorization, unless a bind is already waiting for its result.
                        if (wxBound) showWechatDialog = true else if (!wxBusy) bindWechat()
                    }
                }
                // 好友 / 拉黑
                ProfileMenuItem(Icons.Default.Group, "好友",
                    when {
                        // The friends row is shown to logged-out users too. Its tap only shows a
                        // login prompt for them.
                        !isLoggedIn -> "请登录后使用"
                        // Zero friends and zero pending requests invites adding one. For
                        // example, 3 friends and 2 pending reads "3位好友 · 2条待处理", and 3 friends
                        // with 0 pending drops the pending part.
                        friendCount == 0 && friendPending == 0 -> "添加牙友，一起交流夜磨牙"
                        else -> "${friendCount}位好友${if (friendPending > 0) " · ${friendPending}条待处理" else ""}"
                    }) {
                    if (isLoggedIn) showFriends = true
                    else Toast.makeText(ctx, "请先登录", Toast.LENGTH_SHORT).show()
                }
                ProfileMenuItem(Icons.Default.Notifications, "睡眠提醒", remindSummary) { showRemindDialog = true }
                ProfileMenuItem(Icons.Default.Email, "联系我们", "使用问题、功能建议") { showContactQr = true }
                // The version string is read from UpdateChecker on every recomposition. The same
                // value appears in the about dialog.
                ProfileMenuItem(Icons.Default.Info, "关于", "版本 ${UpdateChecker.currentVersionName(ctx)}") {
                    showAboutDialog = true
                }
            }

            // 退出登录
            if (isLoggedIn) {
                // The logout button and its note appear only with a session, and tapping the
                // button opens a confirmation rather than logging out directly.
                Spacer(Modifier.height(24.dp))
                OutlinedButton(
                    onClick = { showLogoutDialog = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.error.copy(alpha = 0.6f))
                ) {
                    Text("退出登录")
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "退出后本机数据保留，云端记录仍存在账号中",
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // 性别选择
    if (showGenderPicker) {
        // An empty string is passed when no gender is stored. The picker closes before saving, so
        // a failed save only shows a toast.
        GenderPickerDialog(session?.gender ?: "", { showGenderPicker = false }) { value ->
            showGenderPicker = false
            saveProfileField(gender = value, region = null)
        }
    }

    // 绑定手机号对话框
    if (showBindPhone) {
        // After a bind, the session is reloaded. bind.merged selects the message saying the
        // account was merged into the phone number's account.
        BindPhoneDialog(
            onDismiss = { showBindPhone = false },
            onBound = { bind ->
                showBindPhone = false
                session = AuthManager.getUserSession(ctx)
                Toast.makeText(
                    ctx,
                    if (bind.merged) "已合并到该手机号账号" else "手机号已绑定",
                    Toast.LENGTH_SHORT
                ).show()
            },
            subtitle = "绑定手机号后即可在信鸽社区发布动态与评论。手机号仅用于账号安全与登录，不会公开展示。"
        )
    }

    // 微信解绑对话框
    if (showWechatDialog) {
        // Outside taps and back presses are ignored while an unbind is running, so the dialog
        // stays until unbindWechat closes it.
        AlertDialog(
            onDismissRequest = { if (!wxBusy) showWechatDialog = false },
            title = { Text("解绑微信") },
            text = {
                Text(
                    if (wxNickname.isNotBlank()) "当前已绑定微信「${wxNickname}」。解绑后仍可用手机号登录，本机与云端数据都不受影响。"
                    else "当前已绑定微信。解绑后仍可用手机号登录，本机与云端数据都不受影响。",
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    lineHeight = 20.sp
                )
            },
            confirmButton = {
                Button(
                    onClick = { unbindWechat() },
                    enabled = !wxBusy,
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) { Text(if (wxBusy) "解绑中..." else "确认解绑") }
            },
            dismissButton = {
                TextButton(onClick = { showWechatDialog = false }, enabled = !wxBusy) { Text("取消") }
            }
        )
    }

    // 地区选择
    if (showRegionPicker) {
        // This follows the same flow as the gender picker, saving only the region field.
        RegionPickerDialog(session?.region ?: "", { showRegionPicker = false }) { value ->
            showRegionPicker = false
            saveProfileField(gender = null, region = value)
        }
    }

    // ---- 修改昵称弹窗 ----
    if (editingNickname) {
        // The dialog stays open after a failed save, so the typed nickname is kept for a retry.
        AlertDialog(
            onDismissRequest = { editingNickname = false },
            title = { Text("修改昵称") },
            text = {
                OutlinedTextField(
                    value = nicknameInput,
                    onValueChange = { nicknameInput = it },
                    label = { Text("昵称") },
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            busy = true
                            try {
                                // The save button is enabled only for non-blank input, so the
                                // trimmed name is never empty.
                                val name = nicknameInput.trim()
                                viewModel.client.updateProfile(nickname = name)
                                AuthManager.updateLocalProfile(ctx, name, null, null, null)
                                session = AuthManager.getUserSession(ctx)
                                // The dialog closes only on success. It sits after the server and
                                // local updates, so an exception skips it.
                                editingNickname = false
                                Toast.makeText(ctx, "已保存", Toast.LENGTH_SHORT).show()
                            } catch (e: Exception) {
                                Toast.makeText(ctx, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
                            }
                            // Reached after success and after a caught failure alike, re-enabling
                            // the button and the nickname tap target.
                            busy = false
                        }
                    },
                    enabled = nicknameInput.isNotBlank() && !busy
                ) { Text("保存") }
            },
            dismissButton = {
                TextButton(onClick = { editingNickname = false }) { Text("取消") }
            }
        )
    }

    // ---- 退出登录弹窗 ----
    if (showLogoutDialog) {
        // Confirming closes the dialog immediately. The session is cleared only after
        // logoutAndRevoke returns, so the card switches to logged out at that point.
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            title = { Text("确定要退出登录吗？") },
            text = { Text("退出后本机数据保留，云端记录仍存在账号中") },
            confirmButton = {
                TextButton(onClick = {
                    showLogoutDialog = false
                    scope.launch {
                        AuthManager.logoutAndRevoke(ctx)
                        session = null
                    }
                }) { Text("退出") }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }) { Text("取消") }
            }
        )
    }

    // 联系方式
    if (showContactQr) {
        // Shows the bundled QR image, some short guidance text and a second contact button.
        AlertDialog(
            onDismissRequest = { showContactQr = false },
            title = { Text("联系我们") },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // 微信二维码
                    Image(
                        painter = painterResource(R.drawable.contact_qr),
                        contentDescription = "微信二维码",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp)
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "长按识别二维码，或使用微信扫一扫添加\n使用问题、功能建议都可以直接告诉我",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 20.sp
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "或通过企业微信联系我们：",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                    // OpenWorkWeixinAction is called during composition, and the handler it
                    // returns is used as the button's onClick.
                    Button(
                        onClick = OpenWorkWeixinAction(ctx),
                        modifier = Modifier.padding(top = 4.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF9E9E9E),
                            contentColor = Color(0xFFFFFDD0)
                        )
                    ) {
                        Text("添加企业微信")
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showContactQr = false }) { Text("关闭") } }
        )
    }

    // 睡眠提醒对话框
    if (showRemindDialog) {
        // Edits start from the current reminder in the view model state. Saving is delegated to
        // viewModel.saveReminder, and the flag is cleared only through onDismiss.
        SleepRemindDialog(
            current = appState.remind,
            onSave = { viewModel.saveReminder(it) },
            onDismiss = { showRemindDialog = false }
        )
    }

    // 关于
    if (showAboutDialog) {
        // Shows the app version from UpdateChecker, a description and a tappable homepage line
        // whose click handler comes from OpenHomepageAction.
        AlertDialog(
            onDismissRequest = { showAboutDialog = false },
            title = { Text("关于") },
            text = {
                Column {
                    Text("夜间磨牙检测 · 版本 ${UpdateChecker.currentVersionName(ctx)}", fontSize = 14.sp)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "通过整夜录音智能识别磨牙发作段与咬合微动，生成睡眠报告与趋势分析。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        lineHeight = 20.sp
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "示例工作室",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "官网 sleepcare.example",
                        modifier = Modifier.clickable(onClick = OpenHomepageAction(ctx)),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 12.sp
                    )
                }
            },
            confirmButton = { TextButton(onClick = { showAboutDialog = false }) { Text("确定") } }
        )
    }
}

/**
 * A blank URL shows the bundled default avatar. Otherwise the URL with the version query is
 * loaded, and the default image is used as placeholder and on error. The Box is clipped to a
 * circle too, so the click ripple stays round.
 */
@Composable
internal fun AvatarCircle(session: AuthManager.UserSession, size: Dp, version: Int, onClick: () -> Unit) {
    val url = session.avatarUrl
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        if (url.isNotBlank()) {
            AsyncImage(
                model = "$url?v=$version",
                contentDescription = "头像",
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                placeholder = painterResource(R.drawable.default_avatar),
                error = painterResource(R.drawable.default_avatar),
                contentScale = ContentScale.Crop
            )
        } else {
            AsyncImage(
                model = R.drawable.default_avatar,
                contentDescription = "默认头像",
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * The whole row, not just the text, takes the click. The trailing chevron is always drawn, even
 * for rows whose handler does nothing in some states.
 */
@Composable
internal fun ProfileMenuItem(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(16.dp, 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Medium, fontSize = 15.sp)
            Text(subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Icon(Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Only strings of exactly 11 characters are masked: the first 3 and last 4 are kept, so
 * 12345678901 becomes 123****8901. Any other length, including empty, is returned unchanged.
 */
internal fun maskPhone(phone: String): String {
    return if (phone.length == 11) "${phone.substring(0, 3)}****${phone.substring(7)}" else phone
}
