/*
 * Cleanup result for a DisposableEffect that detaches the given observer from its lifecycle owner.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// RemoveObserverOnDispose — DisposableEffect 的 onDispose：從 lifecycleOwner 移除 observer。
class RemoveObserverOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this call, the observer would stay registered on the owner's lifecycle.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
