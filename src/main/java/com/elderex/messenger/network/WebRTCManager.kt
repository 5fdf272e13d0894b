/*
 * Drives one WebRTC peer connection for a call. The caller runs startCall, which sends an offer,
 * and then handleAnswer. The callee runs handleIncomingOffer, which sends an answer. ICE
 * candidates leave through onSignal and arrive through addIceCandidate, and endCall sends "hangup"
 * and closes the connection.
 */
package com.elderex.messenger.network

import android.content.Context
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * One voice call at a time. Signaling payloads go out through onSignal (the caller addresses them
 * to the call peer); call state goes to onStateChange as "Connected" or "Disconnected".
 */
class WebRTCManager(
    private val context: Context,
    private val onSignal: (JSONObject) -> Unit,
    private val onStateChange: (String) -> Unit,
) {
    private val factory = PeerConnectionFactory()
    private var peerConnection: PeerConnection? = null

    /**
     * Each new connection is stored in peerConnection, so handleAnswer, addIceCandidate and
     * endCall act on the latest one.
     */
    private fun newPeerConnection() = factory.createPeerConnection(object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            // Uses the same keys that MainActivity.handleSignal reads for "candidate".
            onSignal(
                JSONObject().put("type", "candidate").put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex).put("candidate", candidate.sdp)
            )
        }

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            // States other than these, such as CHECKING or COMPLETED, change nothing.
            when (state) {
                PeerConnection.IceConnectionState.CONNECTED -> onStateChange("Connected")
                PeerConnection.IceConnectionState.DISCONNECTED,
                PeerConnection.IceConnectionState.FAILED,
                PeerConnection.IceConnectionState.CLOSED -> onStateChange("Disconnected")
                else -> {}
            }
        }
    }).also { peerConnection = it }

    private fun sdpObserver(onCreated: (SessionDescription) -> Unit = {}) = object : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) = onCreated(sdp)
        override fun onSetSuccess() {}
    }

    private fun PeerConnection.sendLocal(sdp: SessionDescription) {
        // Lowercasing the type gives "offer" or "answer", the names handleSignal matches. The
        // description is sent before it is applied locally.
        onSignal(JSONObject().put("type", sdp.type.name.lowercase()).put("sdp", sdp.description))
        setLocalDescription(sdpObserver(), sdp)
    }

    fun startCall(peerId: String) {
        val pc = newPeerConnection()
        pc.createOffer(sdpObserver { pc.sendLocal(it) })
    }

    fun handleIncomingOffer(offer: SessionDescription, peerId: String) {
        val pc = newPeerConnection()
        // The remote offer is set first, because an answer can only be created against it.
        pc.setRemoteDescription(sdpObserver(), offer)
        pc.createAnswer(sdpObserver { pc.sendLocal(it) })
    }

    fun handleAnswer(answer: SessionDescription) {
        peerConnection?.setRemoteDescription(sdpObserver(), answer)
    }

    fun addIceCandidate(candidate: IceCandidate) {
        peerConnection?.addIceCandidate(candidate)
    }

    fun endCall() {
        // The field is cleared first, so a second endCall returns early and sends no second
        // hangup.
        val pc = peerConnection ?: return
        peerConnection = null
        onSignal(JSONObject().put("type", "hangup"))
        pc.close()
    }
}
