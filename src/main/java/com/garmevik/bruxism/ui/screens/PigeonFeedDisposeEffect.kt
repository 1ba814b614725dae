/*
 * Disposable-effect body that sets nothing up and returns PigeonFeedStopDisposer, so
 * VoicePlayer.stop runs on dispose.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal val PigeonFeedDisposeEffect: DisposableEffectScope.() -> DisposableEffectResult =
    { PigeonFeedStopDisposer() }
