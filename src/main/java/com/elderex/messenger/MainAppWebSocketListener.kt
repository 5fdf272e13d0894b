/*
 * Handles the signaling WebSocket's lifecycle for MainActivity. Each connect builds a fresh
 * WebRTCManager and then registers this user with the server. The manager's outgoing payloads are
 * wrapped as "signaling" messages to the active call peer, and its state strings feed the Compose
 * call state. Disconnects and errors both schedule MainActivity.initWebSocket after three seconds.
 * Incoming text goes straight to the activity's message handler.
 */
package com.elderex.messenger

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope

import com.elderex.messenger.crypto.CryptoHelper
import com.elderex.messenger.network.WebRTCManager
import com.elderex.messenger.network.WebSocketClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

class MainAppWebSocketListener(
    private val activity: MainActivity,
    private val context: Context,
    private val callStatus: MutableState<String>,
    private val isInCall: MutableState<Boolean>,
    private val currentScreen: MutableState<MainActivity.Screen>
) : WebSocketClient.Listener {
    override fun onConnected() {
        activity.runOnUiThread {
            Toast.makeText(context, "Connected to server", Toast.LENGTH_SHORT).show()
            
            // The manager is replaced on every connect, so the activity drops its reference to any
            // earlier instance.
            activity.webRTCManager = WebRTCManager(
                activity,
                { payload ->
                    val msg = JSONObject().apply {
                        put("type", "signaling")
                        put("senderId", activity.myUserId)
                        // activeCallPeerId is read each time a payload is sent, not when the
                        // manager is built, so messages follow whichever peer is active at that
                        // moment.
                        put("recipientId", activity.activeCallPeerId)
                        put("payload", payload)
                    }
                    activity.wsClient.send(msg.toString())
                },
                { state ->
                    activity.runOnUiThread {
                        callStatus.value = state
                        // "Disconnected" resets the same call state as EndCallAction but does not
                        // call endCall on the manager.
                        if (state == "Disconnected") {
                            isInCall.value = false
                            currentScreen.value = MainActivity.Screen.Home
                            activity.activeCallPeerId = null
                            activity.incomingOfferDescription = null
                        }
                    }
                }
            )

            val msg = JSONObject().apply {
                put("type", "register")
                val payload = JSONObject().apply {
                    put("id", activity.myUserId)
                    put("username", activity.myUsername)
                    // The !! throws if the public key is not loaded before the socket connects.
                    put("publicKey", CryptoHelper.encodePublicKey(activity.myPublicKey!!))
                }
                put("payload", payload)
            }
            activity.wsClient.send(msg.toString())
        }
    }

    override fun onDisconnected() {
        activity.runOnUiThread {
            Toast.makeText(context, "Connection lost. Reconnecting...", Toast.LENGTH_SHORT).show()
            // The retry runs in lifecycleScope, so it is cancelled with the activity. The 3000 ms
            // delay keeps a down server from being hammered with connect attempts.
            activity.lifecycleScope.launch(Dispatchers.IO) {
                delay(3000)
                MainActivity.initWebSocket(activity, context, callStatus, isInCall, currentScreen)
            }
        }
    }

    override fun onMessageReceived(text: String) {
        activity.handleIncomingServerMessage(text, context)
    }

    override fun onError(t: Throwable) {
        activity.runOnUiThread {
            // A null message becomes "", so the contains checks below cannot fail on null.
            val msg = t.localizedMessage.orEmpty()
            // Common connectivity failures, such as a message containing "Unable to resolve host",
            // skip the toast. The reconnect below still runs for every error.
            if (!msg.contains("Unable to resolve host") && 
                !msg.contains("Software caused connection abort") &&
                !msg.contains("failed to connect")
            ) {
                Toast.makeText(context, "Socket error: $msg. Reconnecting...", Toast.LENGTH_SHORT).show()
            }
            activity.lifecycleScope.launch(Dispatchers.IO) {
                delay(3000)
                MainActivity.initWebSocket(activity, context, callStatus, isInCall, currentScreen)
            }
        }
    }
}
