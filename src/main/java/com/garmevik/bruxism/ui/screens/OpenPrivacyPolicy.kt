package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

// Failures to start the browser (e.g. no activity to handle the intent) are ignored.
internal fun openPrivacyPolicy(context: Context) {
    runCatching {
        // No FLAG_ACTIVITY_NEW_TASK is set, so callers should pass an Activity context.
        context.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://app.example/privacy.html"),
            ),
        )
    }
}
