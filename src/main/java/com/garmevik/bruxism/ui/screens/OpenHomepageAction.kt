/*
 * Asks the system to open a fixed web address with any app that handles view intents. Launch
 * failures, such as no app being able to handle the intent, are silently ignored.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenHomepageAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example"))
            )
        } catch (_: Exception) {
            // ignore
        }
    }
}
