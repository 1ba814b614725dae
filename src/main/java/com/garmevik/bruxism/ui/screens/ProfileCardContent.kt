/*
 * Renders the profile card body. A logged-in user with a session sees a tappable avatar, nickname,
 * optional gender symbol and phone; anyone else sees a guest view with a default avatar and a
 * login button. The caller owns every state holder. This composable only reads them, sets flags
 * (editingNickname, showLogin) or launches the picker, and leaves editing, login and upload
 * handling to whoever observes those states. Each recomposition reads the session once into a
 * local, so the whole branch works from one snapshot.
 */
package com.garmevik.bruxism.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garmevik.bruxism.R
import com.garmevik.bruxism.api.AuthManager
import com.garmevik.bruxism.ui.components.GenderSymbol

/**
 * Parameters are shared MutableState holders rather than values plus callbacks, so writes here
 * reach the caller directly; avatarVersion is forwarded to AvatarCircle on each recomposition.
 */
@Composable
internal fun ColumnScope.ProfileCardContent(
    loggedIn: Boolean,
    nicknameInput: MutableState<String>,
    editingNickname: MutableState<Boolean>,
    showLogin: MutableState<Boolean>,
    sessionState: MutableState<AuthManager.UserSession?>,
    avatarVersion: MutableIntState,
    avatarPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    uploadingAvatar: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // A delegated state property cannot be smart-cast, so copying it to a local lets session
        // be used as non-null inside the branch.
        val session = sessionState.value
        // Both conditions are required: loggedIn true with a null session falls through to the
        // guest view.
        if (loggedIn && session != null) {
            // 头像(点击更换)
            Box(contentAlignment = Alignment.Center) {
                AvatarCircle(session, size = 84.dp, version = avatarVersion.intValue,
                    onClick = {
                        if (!uploadingAvatar.value) {
                            // Only images are offered; the chosen Uri (or null on cancel) goes to
                            // the launcher's callback, which the caller defines.
                            avatarPicker.launch(
                                PickVisualMediaRequest(
                                    ActivityResultContracts.PickVisualMedia.ImageOnly
                                )
                            )
                        }
                    })
                // Drawn after the avatar in the same centred Box at the same 84dp, the spinner
                // overlays the avatar as a ring.
                if (uploadingAvatar.value) {
                    CircularProgressIndicator(Modifier.size(84.dp), strokeWidth = 3.dp)
                }
            }
            Spacer(Modifier.height(8.dp))
            Text("点击头像可更换", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)

            Spacer(Modifier.height(10.dp))
            // 昵称(点编辑改)+ 性别符号
            Row(
                Modifier.clip(RoundedCornerShape(8.dp))
                    .clickable {
                        // The input is seeded with the current nickname before the editor opens,
                        // so editing starts from the saved value.
                        nicknameInput.value = session.nickname
                        editingNickname.value = true
                    }
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // An empty or whitespace-only nickname shows the fallback name instead of a blank
                // title.
                Text(text = session.nickname.ifBlank { "牙友" }, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // Any other gender value, including empty, shows no symbol and no extra spacing.
                if (session.gender == "male" || session.gender == "female") {
                    Spacer(Modifier.width(6.dp))
                    GenderSymbol(session.gender, size = 18.dp)
                }
                Spacer(Modifier.width(4.dp))
                Icon(
                    Icons.Default.Edit,
                    contentDescription = "修改昵称",
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(Modifier.height(2.dp))
            // The raw phone is never displayed directly; it always passes through maskPhone first.
            Text(maskPhone(session.phone), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        } else {
            AsyncImage(model = R.drawable.default_avatar, contentDescription = "默认头像",
                modifier = Modifier.size(84.dp).clip(CircleShape), contentScale = ContentScale.Crop)
            Spacer(Modifier.height(12.dp))
            Text("游客模式", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("登录后云端记录自动同步到账号，\n还可使用信鸽社区与亲友分享",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
                textAlign = TextAlign.Center, lineHeight = 20.sp)
            Spacer(Modifier.height(16.dp))
            // The button is disabled while busy is true, preventing a second login dialog during
            // another operation.
            Button(onClick = { showLogin.value = true }, modifier = Modifier.fillMaxWidth().height(48.dp), enabled = !busy.value) {
                Text("登录 / 注册")
            }
        }
    }
}
