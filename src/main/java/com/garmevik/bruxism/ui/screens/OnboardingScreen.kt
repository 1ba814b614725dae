/*
 * Shows a four-page swipeable onboarding walkthrough over a full-screen wallpaper darkened by a
 * translucent overlay. Each pager page draws the drawable at the same index in the images list,
 * and the first page also gets a caption banner with a shorter, fitted image. Every page has its
 * own copy of the bottom controls: a dot indicator driven by the shared pager state, and a button
 * that animates to the next page or calls onDone on the last. The page count, the images list
 * size, the dot count and the last-page threshold of 3 are separate literals that must agree.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garmevik.bruxism.R
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    // pageCount is a lambda that always returns 4, and images[page] is only safe while the images
    // list has at least that many entries.
    val pagerState = rememberPagerState(pageCount = { 4 })
    // Scroll animations launched here belong to this composition and are cancelled if the screen
    // leaves it.
    val scope = rememberCoroutineScope()
    // The list index is the page number, so the battery image is page 0.
    val images = listOf(
        R.drawable.onboarding_battery,
        R.drawable.onboarding_1,
        R.drawable.onboarding_2,
        R.drawable.onboarding_3,
    )

    // Children are drawn in order, so the wallpaper is at the back, the dim overlay sits above it,
    // and the pager is on top.
    Box(modifier = Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(R.drawable.bg_wallpaper),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
        // ARGB 0x66000000 is black at about 40% opacity, which mutes the wallpaper behind the
        // pages.
        Box(Modifier.fillMaxSize().background(Color(0x66000000)))

        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
        ) { page ->
            Box(Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
                // Page 0 has a caption banner at the top, so its image starts lower (96dp) and is
                // capped at 70% of the page height with Fit. This keeps the whole picture visible
                // between the banner and the bottom controls.
                if (page == 0) {
                    Text(
                        text = "首先：允许自启动与后台运行\n（照图设置，整夜录音与睡眠提醒才不被中断）",
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 10.dp)
                            .background(Color(0x99000000), RoundedCornerShape(14.dp))
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 19.sp,
                    )
                    Image(
                        painter = painterResource(images[page]),
                        contentDescription = "使用说明 ${page + 1}",
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 96.dp)
                            .fillMaxWidth()
                            .fillMaxHeight(0.70f)
                            .clip(RoundedCornerShape(24.dp)),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    // The other pages have no height cap, so the image height follows its aspect
                    // ratio across the full width.
                    Image(
                        painter = painterResource(images[page]),
                        contentDescription = "使用说明 ${page + 1}",
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 28.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(24.dp)),
                    )
                }

                // This Column is declared after the image, so it is drawn over the image at the
                // bottom of the page.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The dots read pagerState.currentPage, not this page's index, so every
                        // page's indicator highlights the same dot. For example, on page 2 the
                        // third dot is 10dp and opaque and the other dots are 8dp at 35% alpha.
                        repeat(4) { i ->
                            val active = i == pagerState.currentPage
                            Box(
                                modifier = Modifier
                                    .size(if (active) 10.dp else 8.dp)
                                    .clip(CircleShape)
                                    .background(
                                        if (active) Color.White else Color.White.copy(alpha = 0.35f),
                                    ),
                            )
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                    TextButton(
                        onClick = {
                            if (page < 3) {
                                // The button uses its own page index. Tapping on page 1 animates
                                // to page 2, and on page 3 the else branch calls onDone instead.
                                scope.launch { pagerState.animateScrollToPage(page + 1) }
                            } else {
                                onDone()
                            }
                        },
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = Color.White.copy(alpha = 0.7f),
                        ),
                    ) {
                        // The label uses the same page < 3 threshold as onClick, so the finish
                        // label appears only on the page where tapping calls onDone.
                        Text(
                            text = if (page < 3) "下一步" else "开始使用",
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Medium,
                            letterSpacing = 4.sp,
                        )
                    }
                    // This bottom gap keeps the button and dots off the screen edge.
                    Spacer(Modifier.height(48.dp))
                }
            }
        }
    }
}
