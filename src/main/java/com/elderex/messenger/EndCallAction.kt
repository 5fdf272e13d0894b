/*
 * Ends the current call, skipping the WebRTC step if no manager exists, then clears the in-call
 * flag, returns to Home and forgets the peer and the pending offer.
 */
package com.elderex.messenger

import androidx.compose.runtime.MutableState

class EndCallAction(
    private val activity: MainActivity,
    private val isInCall: MutableState<Boolean>,
    private val currentScreen: MutableState<MainActivity.Screen>
) : () -> Unit {
    override fun invoke() {
        activity.webRTCManager?.endCall()
        isInCall.value = false
        currentScreen.value = MainActivity.Screen.Home
        activity.activeCallPeerId = null
        activity.incomingOfferDescription = null
    }
}
