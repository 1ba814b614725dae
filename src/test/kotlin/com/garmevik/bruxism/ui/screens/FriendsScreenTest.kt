/*
 * Drives FriendsScreen against the test backend. Each test builds its accounts and requests
 * through loginAs and FriendClient before showing the screen, then checks the outcome on the
 * server. friends is a new FriendClient on each read, and each call acts as whichever account
 * logged in last.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.garmevik.bruxism.api.FriendClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FriendsScreenTest {
    // Effects resume on the main thread, as under the app's own dispatcher (the test default is unconfined).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(effectContext = Dispatchers.Main)
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val friends get() = FriendClient(ctx)

    /**
     * Confirm buttons share their label with the button that opened the dialog, so the match is
     * limited to nodes inside a dialog to find exactly one.
     */
    private fun tapInDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    /** [from] users apply to [to]; then [to] is logged in. */
    private fun requests(to: String, vararg from: String) {
        val toUid = loginAs(to)
        from.forEach { loginAs(it); runBlocking { friends.apply(toUid) } }
        // Ending as the target makes the screen show the target's incoming requests.
        loginAs(to)
    }

    @Test
    fun acceptRejectAndRemoveFriend() {
        requests("17700000001", "17700000002", "17700000003")
        var refreshed = 0
        rule.setContent { FriendsScreen(onBack = {}, onRefresh = { refreshed++ }) }
        rule.tap("新的朋友 2")
        rule.waitText("收到的申请（2）")
        rule.onAllNodesWithText("同意").onFirst().performClick()
        // Accepting the first listed request adds 用户0003; the remaining request is then rejected.
        rule.toast("已添加 用户0003")
        rule.tap("拒绝")
        rule.waitText("暂无好友申请")
        rule.tap("牙友 1")
        rule.tap("删除")
        tapInDialog("删除")
        rule.waitText("还没有牙友，点右上角添加")
        // One refresh each for the accept, the reject and the removal.
        assertEquals(3, refreshed)
        // The server agrees: no friends and no incoming requests remain.
        assertEquals(0, runBlocking { friends.listFriends().items.size + friends.listRequests("in").items.size })
    }

    @Test
    fun cancelOutgoingRequest() {
        val other = loginAs("17700000011")
        loginAs("17700000012")
        runBlocking { friends.apply(other, "你好") }
        rule.setContent { FriendsScreen(onBack = {}, onRefresh = {}) }
        rule.tap("新的朋友")
        rule.waitText("我发出的申请（1）")
        rule.tap("撤回")
        // Withdrawing needs a confirmation in a dialog.
        tapInDialog("撤回")
        rule.waitText("暂无好友申请")
        rule.toast("已撤回")
    }

    @Test
    fun searchByPhoneAppliesToPhoneOnlyUser() {
        loginAs("17700000021")
        // The target sets policy phone; a search by its full number must still find it and let the
        // other account apply with a message.
        runBlocking { friends.setPolicy("phone") }
        loginAs("17700000022")
        rule.setContent { FriendsScreen(onBack = {}, onRefresh = {}) }
        rule.onNodeWithContentDescription("添加牙友").performClick()
        rule.onNodeWithText("手机号或昵称").performTextInput("17700000021")
        rule.tap("搜索")
        rule.tap("添加")
        rule.onNodeWithText("留言（选填）").performTextInput("我是牙友")
        rule.tap("发送申请")
        rule.toast("申请已发送")
        rule.waitText("已申请")
        // The optional message reaches the server with the outgoing request.
        assertEquals("我是牙友", runBlocking { friends.listRequests("out").items.single().message })
    }

    @Test
    fun policySaved() {
        loginAs("17700000031")
        rule.setContent { FriendsScreen(onBack = {}, onRefresh = {}) }
        rule.waitText("还没有牙友，点右上角添加")
        rule.onNodeWithContentDescription("隐私设置").performClick()
        rule.tap("不接受好友申请")
        rule.tap("保存")
        rule.toast("设置已保存")
        // Choosing not to accept requests is stored as policy none.
        assertEquals("none", runBlocking { friends.getPolicy() })
    }
}
