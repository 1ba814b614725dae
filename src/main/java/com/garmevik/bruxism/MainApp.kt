/*
 * Gates the app behind privacy consent and one-time onboarding, both stored in the same
 * SharedPreferences file, then shows a five-page swipeable pager with a bottom bar. MainApp
 * composes MainAppContent only once the stored accepted version equals PRIVACY_POLICY_VERSION.
 * MainAppContent composes the pager only once the onboarding flag is set. A single view model is
 * passed to every page and drives a session dialog drawn over the pager.
 */
package com.garmevik.bruxism

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.DirectionsRun
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garmevik.bruxism.ui.screens.HomeScreen
import com.garmevik.bruxism.ui.screens.OnboardingScreen
import com.garmevik.bruxism.ui.screens.PigeonScreen
import com.garmevik.bruxism.ui.screens.PrivacyConsentSheet
import com.garmevik.bruxism.ui.screens.ProfileScreen
import com.garmevik.bruxism.ui.screens.ResultScreen
import com.garmevik.bruxism.ui.screens.SettingsScreen
import kotlinx.coroutines.launch

/**
 * Compared by exact string equality with the stored value, so any change to this constant makes
 * every user who accepted before see the consent sheet again, marked as an update.
 */
const val PRIVACY_POLICY_VERSION = "2026-10-16"

@Composable
fun MainApp() {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("garmevik_privacy", Context.MODE_PRIVATE) }
    // Read once per composition lifetime; with no stored value it is empty, which is what
    // separates a first-time user from one who accepted an older version.
    val acceptedVersion = remember { prefs.getString("accepted_version", "") ?: "" }
    // Flipping this local state in onAccept recomposes MainApp past the gate without reading the
    // preferences again.
    var accepted by remember { mutableStateOf(acceptedVersion == PRIVACY_POLICY_VERSION) }

    if (!accepted) {
        // The cast can yield null when the context is not an Activity, and then rejecting does
        // nothing.
        val activity = context as? Activity
        val isUpdate = acceptedVersion.isNotEmpty()
        PrivacyConsentSheet(
            onAccept = {
                prefs.edit().putString("accepted_version", PRIVACY_POLICY_VERSION).apply()
                accepted = true
            },
            onReject = { activity?.finish() },
            isUpdate = isUpdate
        )
        // Returning here keeps MainAppContent, and with it the view model and the startup effects,
        // out of composition until consent is given.
        return
    }

    // Main navigation content once privacy is accepted
    MainAppContent(prefs)
}

@Composable
private fun MainAppContent(prefs: android.content.SharedPreferences, model: BruxismViewModel = viewModel()) {
    val context = LocalContext.current
    var onboardingShown by remember { mutableStateOf(prefs.getBoolean("onboarding_shown", false)) }

    // Same gate pattern as the privacy check: the flag is written with apply() and mirrored in
    // local state so the UI moves on at once.
    if (!onboardingShown) {
        OnboardingScreen(onDone = {
            prefs.edit().putBoolean("onboarding_shown", true).apply()
            onboardingShown = true
        })
        return
    }

    // Update check on startup
    LaunchedEffect(Unit) {
        // Because it sits after the onboarding return, this effect first runs once onboarding is
        // done, and it runs again only if this composable leaves and re-enters composition.
        model.checkForUpdate()
    }

    // 睡眠提醒：调度下一次提醒
    LaunchedEffect(Unit) {
        SleepReminder.scheduleNext(context)
    }

    // The page count follows Screen.entries, while pages are chosen by plain index below, so the
    // bar items, the when branches and that count must stay in the same order and size.
    val pagerState = rememberPagerState(pageCount = { Screen.entries.size })
    val scope = rememberCoroutineScope()

    val bottomNavItems = listOf(
        BottomNavItem(Screen.HOME, "检测", { Icon(Icons.Default.DirectionsRun, contentDescription = null) }),
        BottomNavItem(Screen.RESULTS, "结果", { Icon(Icons.Default.BarChart, contentDescription = null) }),
        BottomNavItem(Screen.SETTINGS, "设置", { Icon(Icons.Default.Settings, contentDescription = null) }),
        BottomNavItem(Screen.SQUARE, "信鸽", { Icon(Icons.Default.Chat, contentDescription = null) }),
        BottomNavItem(Screen.PROFILE, "我的", { Icon(Icons.Default.Person, contentDescription = null) }),
    )

    Scaffold(
        bottomBar = {
            NavigationBar {
                // The list index doubles as the page index, both for highlighting the current tab
                // and for the scroll target.
                bottomNavItems.forEachIndexed { index, item ->
                    NavigationBarItem(
                        selected = pagerState.currentPage == index,
                        onClick = { scope.launch { pagerState.animateScrollToPage(index) } },
                        icon = item.icon,
                        label = { Text(item.label, fontWeight = if (pagerState.currentPage == index) FontWeight.Bold else FontWeight.Normal) }
                    )
                }
            }
        }
    ) { padding ->
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            beyondViewportPageCount = 1
        ) { page ->
            when (page) {
                // isVisible is true only when page 0 is current and the pager is not moving, so a
                // half-swiped home page reads as not visible.
                0 -> HomeScreen(
                    model = model,
                    onViewResults = { scope.launch { pagerState.animateScrollToPage(1) } },
                    isVisible = pagerState.currentPage == 0 && !pagerState.isScrollInProgress,
                )
                // onGoToProfile jumps to index 4, the profile branch below.
                1 -> ResultScreen(
                    model = model,
                    onBack = { scope.launch { pagerState.animateScrollToPage(0) } },
                    onGoToProfile = { scope.launch { pagerState.animateScrollToPage(4) } }
                )
                2 -> SettingsScreen(
                    viewModel = model,
                    onBack = { scope.launch { pagerState.animateScrollToPage(0) } }
                )
                3 -> PigeonScreen()
                4 -> ProfileScreen(viewModel = model)
            }
        }
    }

    // Session expiry notice
    val state by model.state.collectAsState()
    // The dialog is composed after the Scaffold, so it sits above every page. If both flags are
    // set, needLogin wins and the "please log in first" wording is shown. Either button clears the
    // notice, and confirming also scrolls to the profile page.
    if (state.sessionExpired || state.sessionNeedLogin) {
        val needLogin = state.sessionNeedLogin
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { model.dismissSessionNotice() },
            title = { Text(if (needLogin) "请先登录" else "登录已过期") },
            text = { Text(if (needLogin) "请先登录后继续使用信鸽社区等功能" else "请重新登录后继续使用信鸽社区等功能") },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    model.dismissSessionNotice()
                    scope.launch { pagerState.animateScrollToPage(4) }
                }) { Text("去登录") }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = {
                    model.dismissSessionNotice()
                }) { Text("稍后") }
            }
        )
    }
}
