/*
 * Launches a view intent for a fixed Work Weixin contact link. If the launch throws, for example
 * because no app can handle it, a short toast tells the user in Chinese that it cannot be opened
 * and to scan the code with WeChat instead.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

internal class OpenWorkWeixinAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        try {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://work.weixin.qq.com/ca/CONTACT_ID_PLACEHOLDER")
                )
            )
        } catch (_: Exception) {
            Toast.makeText(context, "无法打开，请使用微信扫码", Toast.LENGTH_SHORT).show()
        }
    }
}
