/*
 * Starts an outgoing call to the user of the open chat. With permissions, it records that user as
 * the call peer, shows the Call screen with "Calling..." and asks the WebRTC manager to call.
 * Without permissions, it only requests them.
 */
package com.elderex.messenger

import androidx.compose.runtime.MutableState

class StartCallAction(
    private val activity: MainActivity,
    private val activeChatId: MutableState<String>,
    private val activeChatUsername: MutableState<String>,
    private val callPeerName: MutableState<String>,
    private val callStatus: MutableState<String>,
    private val isInCall: MutableState<Boolean>,
    private val currentScreen: MutableState<MainActivity.Screen>
) : () -> Unit {
    override fun invoke() {
        if (activity.hasCallPermissions()) {
            activity.activeCallPeerId = activeChatId.value
            callPeerName.value = activeChatUsername.value
            callStatus.value = "Calling..."
            isInCall.value = true
            currentScreen.value = MainActivity.Screen.Call
            // The UI has already switched to the Call screen, so a null manager leaves it showing
            // "Calling..." with no call placed.
            activity.webRTCManager?.startCall(activeChatId.value)
        } else {
            activity.requestCallPermissions()
        }
    }
}
