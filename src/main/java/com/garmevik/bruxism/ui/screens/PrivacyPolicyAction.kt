/*
 * When invoked, opens a fixed privacy-policy address through an ACTION_VIEW intent, so the system
 * picks the viewing app.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class PrivacyPolicyAction(
    private val context: Context,
) : () -> Unit {

    override fun invoke() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy.html"))
        context.startActivity(intent)
    }

}
