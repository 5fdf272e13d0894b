/*
 * Answers a pending incoming call when invoked. With call permissions granted, it sets the status
 * to "Connecting..." and passes the stored offer and peer id to the WebRTC manager; without
 * permissions it shows a toast and requests them.
 */
package com.elderex.messenger

import android.widget.Toast

import androidx.compose.runtime.MutableState

class ConnectCallAction(
    private val activity: MainActivity,
    private val callStatus: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (activity.hasCallPermissions()) {
            // If either the offer or the peer id is missing, nothing happens and the status stays
            // unchanged.
            if (activity.incomingOfferDescription != null && activity.activeCallPeerId != null) {
                callStatus.value = "Connecting..."
                activity.webRTCManager?.handleIncomingOffer(activity.incomingOfferDescription!!, activity.activeCallPeerId!!)
            }
        } else {
            Toast.makeText(activity, "Brak uprawnień do mikrofonu", Toast.LENGTH_SHORT).show()
            activity.requestCallPermissions()
        }
    }
}
