/*
 * Wraps an OkHttp WebSocket: connect opens it, send writes text frames, and each socket event is
 * forwarded to the Listener. A send before connect does nothing, because socket is still null.
 */
package com.elderex.messenger.network

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * One connection to the relay server; text frames sent before it opens are queued by OkHttp.
 */
class WebSocketClient(private val url: String, private val listener: Listener) {

    interface Listener {
        fun onConnected()
        fun onDisconnected()
        fun onMessageReceived(text: String)
        fun onError(t: Throwable)
    }

    private var socket: WebSocket? = null

    fun connect() {
        socket = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = listener.onConnected()
            override fun onMessage(webSocket: WebSocket, text: String) = listener.onMessageReceived(text)
            // Answers the server's close with a normal 1000 close, so the handshake finishes and
            // onClosed reports the disconnect.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = listener.onDisconnected()
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = listener.onError(t)
        })
    }

    fun send(text: String) {
        socket?.send(text)
    }

    private companion object {
        /**
         * One OkHttpClient shared by every instance.
         */
        val http = OkHttpClient()
    }
}
