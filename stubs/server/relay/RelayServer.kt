// Stand-in for the messenger's relay server, which can't be had here: keeps registered users in
// memory, answers get_users, sends the user list to every client when one registers, and passes
// chat_message and signaling frames on, unchanged, to the recipient's connection.
package relay

import java.net.InetSocketAddress
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject

open class RelayServer(port: Int) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
    private val users = LinkedHashMap<String, JSONObject>()
    private val connections = HashMap<String, WebSocket>()

    override fun onMessage(conn: WebSocket, message: String) {
        val msg = JSONObject(message)
        val type = msg.getString("type")
        println("relay: ${message.take(120)}")
        synchronized(this) {
            when (type) {
                "register" -> {
                    val user = msg.getJSONObject("payload")
                    users[user.getString("id")] = user
                    connections[user.getString("id")] = conn
                    broadcast(usersFrame())
                }
                "get_users" -> conn.send(usersFrame())
                "chat_message", "signaling" -> connections[msg.getString("recipientId")]?.takeIf { it.isOpen }?.send(message)
            }
        }
    }

    private fun usersFrame() = JSONObject().put("type", "users").put("payload", JSONArray(users.values)).toString()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
    override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()
    override fun onStart() = println("relay: listening on ws://127.0.0.1:$port")
}

fun main(args: Array<String>) = RelayServer(args.firstOrNull()?.toInt() ?: 8080).start()
