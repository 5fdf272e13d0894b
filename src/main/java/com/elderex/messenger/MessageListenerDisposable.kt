/*
 * Ends a Compose disposable effect by removing its listener from the activity's messageListeners
 * when the effect is disposed.
 */
package com.elderex.messenger

import androidx.compose.runtime.DisposableEffectResult

internal class MessageListenerDisposable(
    private val activity: MainActivity,
    private val listener: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        activity.messageListeners.remove(listener)
    }
}
