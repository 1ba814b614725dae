/*
 * Adds one tappable tile per SOUNDS entry to a lazy list. Each tile compares its id with the
 * selected sound to draw a border and a bold, primary-coloured label. A tap during playback hands
 * the tile's sound to switchSound along with all playback state; otherwise the tap only changes
 * the selection.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// 音效选择行：点击切换选中；播放中则切换正在播放的音效
internal class SoundRowContent(
  private val selected: MutableState<SoundOption>,
  private val downloading: MutableState<Boolean>,
  private val playing: MutableState<Boolean>,
  private val context: Context,
  private val autoRecord: MutableState<Boolean>,
  private val scope: CoroutineScope,
  private val durationMin: MutableState<Int>,
  private val remainingSec: MutableState<Int>,
  private val playSession: MutableState<Int>
) : (LazyListScope) -> Unit {
  override fun invoke(lazyRow: LazyListScope) {
    // One item per SOUNDS index with no key, so items are identified by position; an empty SOUNDS
    // list yields no tiles.
    lazyRow.items(SOUNDS.size) { i ->
              val sound = SOUNDS[i]
              // Selection is matched by id rather than by instance.
              val isSel = getSelectedSound(selected).id == sound.id
              val borderMod = if (isSel) Modifier.border(BorderStroke(2.dp, MaterialTheme.colorScheme.primary), RoundedCornerShape(12.dp)) else Modifier
              Column(Modifier
                .clip(RoundedCornerShape(12.dp))
                .clickable(enabled = !isDownloading(downloading)) {
                  // Playing is read at tap time, so the same tile either switches the live sound
                  // or just selects it.
                  if (isPlaying(playing)) {
                    // 播放中切换音效
                    switchSound(context, selected, playing, downloading, autoRecord, scope, durationMin, remainingSec, playSession, sound)
                  } else {
                    setSelectedSound(selected, sound)
                  }
                },
                horizontalAlignment = Alignment.CenterHorizontally) {
                // The border comes after the 72 dp size and the 12 dp clip, so it outlines the
                // same rounded square as the image.
                Image(painterResource(sound.iconRes), sound.name, Modifier.size(72.dp).clip(RoundedCornerShape(12.dp)).then(borderMod), contentScale = ContentScale.Crop)
                Spacer(Modifier.height(4.dp))
                // The label repeats the selection cue with the primary colour and bold weight, and
                // uses muted colour and normal weight otherwise.
                Text(sound.name, color = if (isSel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, fontWeight = if (isSel) FontWeight.Bold else FontWeight.Normal)
              }
    }
  }
}
