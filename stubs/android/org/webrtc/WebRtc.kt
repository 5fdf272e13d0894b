// Stand-in for the WebRTC media engine (org.webrtc), which can't be had here: a peer connection
// that makes its descriptions and one ICE candidate from random values, reports ICE CONNECTED once
// both descriptions are set and CLOSED on close. It carries no media.
package org.webrtc

import java.util.UUID

class SessionDescription(val type: Type, val description: String) {
    enum class Type { OFFER, ANSWER }
}

class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val sdp: String)

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
}

class PeerConnectionFactory {
    fun createPeerConnection(observer: PeerConnection.Observer) = PeerConnection(observer)
}

class PeerConnection(private val observer: Observer) {
    enum class IceConnectionState { NEW, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceConnectionChange(state: IceConnectionState)
    }

    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private val candidates = mutableListOf<IceCandidate>()

    /**
     * Calls onCreateSuccess at once on the caller's thread; real WebRTC reports descriptions later
     * on its own thread.
     */
    fun createOffer(sdpObserver: SdpObserver) = sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, randomSdp()))

    fun createAnswer(sdpObserver: SdpObserver) = sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, randomSdp()))

    fun setLocalDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        local = sdp
        sdpObserver.onSetSuccess()
        observer.onIceCandidate(IceCandidate("audio", 0, "candidate:${UUID.randomUUID()} 1 udp 2122260223 127.0.0.1 ${(1024..65535).random()} typ host"))
        connectIfReady()
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        remote = sdp
        sdpObserver.onSetSuccess()
        connectIfReady()
    }

    /**
     * Only keeps the candidate; it takes no part in reaching CONNECTED.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean = candidates.add(candidate)

    fun close() = observer.onIceConnectionChange(IceConnectionState.CLOSED)

    private fun connectIfReady() {
        if (local != null && remote != null) observer.onIceConnectionChange(IceConnectionState.CONNECTED)
    }

    private fun randomSdp() = "v=0\r\no=- ${(1..Long.MAX_VALUE).random()} 2 IN IP4 127.0.0.1\r\ns=-\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
}
