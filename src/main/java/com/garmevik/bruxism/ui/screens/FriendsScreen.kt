/*
 * Shows the friend list, the incoming and outgoing friend requests, a search screen for sending
 * requests, and the dialog for who may send requests. All the server data lives in a single set of
 * state holders that reloadFriends fills in one pass. That same set is handed to the action
 * objects, so each of them can reload the lists after it changes something. Confirmation dialogs
 * open whenever a nullable target holder is non-null and close when an action clears it. While the
 * search screen is showing, it replaces the whole layout.
 */
package com.garmevik.bruxism.ui.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garmevik.bruxism.api.FriendClient
import com.garmevik.bruxism.api.PigeonClient
import com.garmevik.bruxism.ui.components.CompactBackIcon
import com.garmevik.bruxism.ui.components.CompactTopBar
import com.garmevik.bruxism.ui.components.FriendApplyDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each key is the value kept in policy and compared against by the radio buttons. A policy value
 * from the server that matches none of these keys leaves every radio button unselected.
 */
private val POLICY_OPTIONS = listOf("all" to "所有人可以申请", "phone" to "仅通过手机号搜到我的人", "none" to "不接受好友申请")

/** 我的牙友：好友列表、新的朋友（收到 / 发出的申请）、搜人加好友、好友申请权限。 */
@Composable
fun FriendsScreen(onBack: () -> Unit, onRefresh: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The client is remembered, so the same instance serves every load and action across
    // recompositions.
    val client = remember { FriendClient(context) }
    val friends = remember { mutableStateOf<List<FriendClient.Friend>>(emptyList()) }
    val pending = remember { mutableIntStateOf(0) }
    val policy = remember { mutableStateOf("all") }
    val inReqs = remember { mutableStateOf<List<FriendClient.FriendRequest>>(emptyList()) }
    val outReqs = remember { mutableStateOf<List<FriendClient.FriendRequest>>(emptyList()) }
    val error = remember { mutableStateOf("") }
    // This starts as true, so the spinner shows until the first load ends. reloadFriends sets it
    // to false on both success and failure.
    val loading = remember { mutableStateOf(true) }
    // While this is true, the accept, reject and delete buttons are disabled.
    val busy = remember { mutableStateOf(false) }
    // Index 0 shows the friend list; any other index shows the request lists.
    val tab = remember { mutableIntStateOf(0) }
    // A non-null friend opens the delete confirmation dialog for that friend, and
    // ClearRemoveTargetAction closes it by setting this back to null.
    val removeTarget = remember { mutableStateOf<FriendClient.Friend?>(null) }
    val cancelTarget = remember { mutableStateOf<FriendClient.FriendRequest?>(null) }
    val showSearch = remember { mutableStateOf(false) }
    val showPolicy = remember { mutableStateOf(false) }

    // Keyed on Unit, this load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit, InitialLoadEffect(client, friends, pending, policy, inReqs, outReqs, error, loading))

    // The early return skips the main layout and all the dialogs. Closing the search reloads
    // everything, so requests sent while searching show up in the lists.
    if (showSearch.value) {
        FriendSearchScreen(client) {
            showSearch.value = false
            scope.launch { loadFriends(client, friends, pending, policy, inReqs, outReqs, error, loading) }
        }
        return
    }

    Column(Modifier.fillMaxSize()) {
        CompactTopBar(
            navigationIcon = { CompactBackIcon(onClick = onBack) },
            title = { Text("我的牙友") },
            actions = { ActionIcons(showSearch, showPolicy)() },
        )
        TabRow(selectedTabIndex = tab.intValue) { FriendsTabs(tab, friends, pending)() }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The order of the branches matters. The spinner wins over an error message. The
            // request tab shows its empty text only when both request lists are empty.
            when {
                loading.value -> CircularProgressIndicator()
                error.value.isNotBlank() -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error.value)
                    TextButton(onClick = { ReloadOnClick(scope, loading, client, friends, pending, policy, inReqs, outReqs, error)() }) { Text("重试") }
                }
                tab.intValue == 0 && friends.value.isEmpty() -> Text("还没有牙友，点右上角添加")
                tab.intValue == 0 -> LazyColumn(Modifier.fillMaxSize(), content = FriendListContent(friends, removeTarget))
                inReqs.value.isEmpty() && outReqs.value.isEmpty() -> Text("暂无好友申请")
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    content = FriendRequestsSection(
                        inReqs, busy, scope, client, context, onRefresh, friends, pending, policy, outReqs, error, loading, cancelTarget,
                    ),
                )
            }
        }
    }

    // The delete button is disabled while busy, so a second tap cannot start another delete while
    // one is running.
    removeTarget.value?.let { f ->
        AlertDialog(
            onDismissRequest = ClearRemoveTargetAction(removeTarget),
            confirmButton = {
                TextButton(
                    onClick = DeleteFriendAction(scope, busy, client, f, context, onRefresh, friends, pending, policy, inReqs, outReqs, error, loading, removeTarget),
                    enabled = !busy.value,
                ) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = ClearRemoveTargetAction(removeTarget)) { Text("取消") } },
            title = { Text("删除牙友") },
            text = { Text("确定删除「${f.nickname.ifBlank { "牙友" }}」？") },
        )
    }
    cancelTarget.value?.let { r ->
        AlertDialog(
            onDismissRequest = ClearCancelTargetAction(cancelTarget),
            confirmButton = {
                TextButton(onClick = CancelRequestAction(r, scope, cancelTarget, client, context, friends, pending, policy, inReqs, outReqs, error, loading)) {
                    Text("撤回")
                }
            },
            dismissButton = { TextButton(onClick = ClearCancelTargetAction(cancelTarget)) { Text("取消") } },
            title = { Text("撤回申请") },
            text = { Text("撤回发给「${r.nickname.ifBlank { "牙友" }}」的好友申请？") },
        )
    }
    // selected and saving are remembered inside this branch, so they are created fresh each time
    // the dialog opens, and selected starts from the current policy.
    if (showPolicy.value) {
        val selected = remember { mutableStateOf(policy.value) }
        val saving = remember { mutableStateOf(false) }
        // policy and showPolicy change only through the callback handed to the save action, so
        // dismissing or cancelling leaves the stored policy untouched.
        AlertDialog(
            onDismissRequest = { showPolicy.value = false },
            title = FriendsScreenLabels.policyDialogTitle,
            text = {
                Column {
                    POLICY_OPTIONS.forEach { (key, label) ->
                        Row(Modifier.fillMaxWidth().clickable(onClick = PolicyOptionPick(key, selected)), verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = selected.value == key, onClick = PolicyRadioButtonPick(key, selected))
                            Text(label)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = PolicyDialogSaveAction(scope, saving, client, context, { policy.value = it; showPolicy.value = false }, selected),
                    enabled = !saving.value,
                    content = FriendsScreenLabels.saveLabel,
                )
            },
            dismissButton = { TextButton(onClick = { showPolicy.value = false }, content = FriendsScreenLabels.cancelLabel) },
        )
    }
}

/** 一次读全好友、收到的与发出的申请；失败把文案写进 error。 */
internal suspend fun reloadFriends(
    client: FriendClient,
    friends: MutableState<List<FriendClient.Friend>>,
    pending: MutableIntState,
    policy: MutableState<String>,
    inReqs: MutableState<List<FriendClient.FriendRequest>>,
    outReqs: MutableState<List<FriendClient.FriendRequest>>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    // The three calls run in order: friends, incoming, outgoing. If one throws, the later
    // assignments are skipped, and those lists keep their old values while the earlier ones are
    // already updated.
    try {
        val list = client.listFriends()
        friends.value = list.items
        pending.intValue = list.pending
        policy.value = list.policy
        inReqs.value = client.listRequests("in").items
        // Outgoing requests are filtered to status "pending"; incoming requests are kept exactly
        // as returned.
        outReqs.value = client.listRequests("out").items.filter { it.status == "pending" }
        // The error text is cleared only after all three calls have succeeded.
        error.value = ""
    } catch (e: Exception) {
        error.value = e.message ?: "加载失败"
    }
    // This runs after both success and a caught failure, so the spinner always ends and either the
    // lists or the error text show.
    loading.value = false
}

/** 搜人（手机号或昵称），点结果发好友申请。 */
@Composable
private fun FriendSearchScreen(client: FriendClient, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val searching = remember { mutableStateOf(false) }
    val results = remember { mutableStateOf<List<FriendClient.SearchUser>>(emptyList()) }
    // This records whether the last search matched by phone number, and it decides whether the
    // apply dialog receives the query as viaPhone.
    val byPhone = remember { mutableStateOf(false) }
    // This stays false until the first search finishes, so "not found" does not show before any
    // search has run.
    val searched = remember { mutableStateOf(false) }
    val applyTarget = remember { mutableStateOf<FriendClient.SearchUser?>(null) }
    Column(Modifier.fillMaxSize()) {
        CompactTopBar(navigationIcon = { FriendSearchBackIconContent(onBack)() }, title = FriendsScreenLabels.addFriendTitle)
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query.value, onValueChange = FriendSearchQueryChange(query), modifier = Modifier.weight(1f),
                placeholder = { Text("手机号或昵称") }, singleLine = true,
            )
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = FriendSearchTrigger(scope, query, error, searching, client, results, byPhone, searched),
                enabled = !searching.value,
                content = { FriendSearchButtonLabel(searching)(this) },
            )
        }
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 12.dp))
        // "Not found" needs a finished search, an empty result and no error, so a failed search
        // shows only the error text.
        if (searched.value && !searching.value && results.value.isEmpty() && error.value.isBlank()) {
            Text("没有找到该用户", modifier = Modifier.padding(12.dp))
        }
        LazyColumn(Modifier.fillMaxSize(), content = FriendSearchResultsContent(results, applyTarget))
    }
    // viaPhone carries the trimmed query only if the last search matched by phone; otherwise it is
    // empty. After a request is sent, the same query is searched again, so the rows are fetched
    // anew.
    applyTarget.value?.let { u ->
        FriendApplyDialog(
            toUid = u.uid,
            targetNickname = u.nickname,
            viaPhone = if (byPhone.value) query.value.trim() else "",
            onDismiss = { applyTarget.value = null },
            onDone = {
                applyTarget.value = null
                Toast.makeText(context, it, Toast.LENGTH_LONG).show()
                doFriendSearch(scope, query, error, searching, client, results, byPhone, searched)
            },
        )
    }
}

internal fun doFriendSearch(
    scope: CoroutineScope,
    query: MutableState<String>,
    error: MutableState<String>,
    searching: MutableState<Boolean>,
    client: FriendClient,
    results: MutableState<List<FriendClient.SearchUser>>,
    byPhone: MutableState<Boolean>,
    searched: MutableState<Boolean>,
) {
    // The query is trimmed first. A blank query, or a search already running, returns with no
    // change, so repeated taps are ignored.
    val q = query.value.trim()
    if (q.isEmpty() || searching.value) return
    // searching is set before the launch, not inside it, so a second call made before the
    // coroutine starts already sees it and returns.
    searching.value = true
    error.value = ""
    scope.launch {
        try {
            // search returns a pair: the matching users and whether the query matched as a phone
            // number.
            val (items, phone) = client.search(q)
            results.value = items
            byPhone.value = phone
        } catch (e: Exception) {
            error.value = e.message ?: "搜索失败"
        } finally {
            searching.value = false
            searched.value = true
        }
    }
}

/**
 * Each of these reads or writes the value of one holder, with no other effect.
 */
internal fun setFriendSearchQuery(query: MutableState<String>, value: String) { query.value = value }
internal fun isFriendSearching(searching: MutableState<Boolean>) = searching.value
internal fun friendSearchResults(results: MutableState<List<FriendClient.SearchUser>>) = results.value
internal fun setFriendSearchApplyTarget(target: MutableState<FriendClient.SearchUser?>, user: FriendClient.SearchUser) { target.value = user }

@Composable
internal fun SectionLabel(text: String) {
    Text(text, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
}

@Composable
private fun PersonRow(
    nickname: String, hasAvatar: Boolean, avatarUrl: String, subtitle: String, modifier: Modifier = Modifier,
    actions: @Composable () -> Unit,
) {
    Row(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // AuthorAvatar takes a PigeonClient.Author, so one is built from this row's nickname and
        // avatar fields, with an empty string in the first position.
        AuthorAvatar(PigeonClient.Author("", nickname, hasAvatar, avatarUrl), 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // A blank nickname falls back to the same default name that the dialogs use.
            Text(nickname.ifBlank { "牙友" }, fontWeight = FontWeight.Bold)
            if (subtitle.isNotBlank()) Text(subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { actions() }
    }
}

@Composable
internal fun FriendRow(friend: FriendClient.Friend, onRemove: () -> Unit) {
    // Blank parts are dropped before joining. For example, an empty region and a formatted time
    // leave just the time. If both are blank, the subtitle is empty and PersonRow leaves out that
    // line.
    PersonRow(friend.nickname, friend.hasAvatar, friend.avatarUrl, listOf(friend.region, formatTime(friend.since)).filter { it.isNotBlank() }.joinToString(" · ")) {
        TextButton(onClick = onRemove) { Text("删除") }
    }
}

@Composable
internal fun IncomingRequestRow(req: FriendClient.FriendRequest, busy: Boolean, onAccept: () -> Unit, onReject: () -> Unit) {
    // The request message is the subtitle; a blank message shows no second line.
    PersonRow(req.nickname, req.hasAvatar, req.avatarUrl, req.message) {
        Button(onClick = onAccept, enabled = !busy, content = FriendsScreenLabels.acceptLabel)
        OutlinedButton(onClick = onReject, enabled = !busy, content = FriendsScreenLabels.rejectLabel)
    }
}

@Composable
internal fun OutgoingRequestRow(req: FriendClient.FriendRequest, onCancel: () -> Unit) {
    PersonRow(req.nickname, req.hasAvatar, req.avatarUrl, req.message) {
        Surface(shape = RoundedCornerShape(4.dp), color = MaterialTheme.colorScheme.tertiary) {
            Box(Modifier.padding(horizontal = 6.dp, vertical = 2.dp)) { FriendsScreenLabels.pendingReviewBadge() }
        }
        TextButton(onClick = onCancel, content = FriendsScreenLabels.withdrawLabel)
    }
}

@Composable
internal fun SearchResultRow(user: FriendClient.SearchUser, onClick: () -> Unit) {
    // An unknown relation gives an empty status and no subtitle. The add button is hidden only for
    // "friend", so "requested" and "incoming" rows still show it. The whole row also calls the
    // same onClick, including for friends.
    val status = when (user.relation) { "friend" -> "已是牙友"; "requested" -> "已申请"; "incoming" -> "对方已申请加你"; else -> "" }
    PersonRow(user.nickname, user.hasAvatar, user.avatarUrl, status, Modifier.clickable(onClick = onClick)) {
        if (user.relation != "friend") TextButton(onClick = onClick) { Text("添加") }
    }
}
