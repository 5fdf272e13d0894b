/*
 * Runs the messenger's single activity. On first start it creates a random user id and an EC key
 * pair in shared preferences. On every start it loads them, opens the relay connection and shows
 * one of three Compose screens chosen by currentScreen. Text frames from the server go through
 * handleIncomingServerMessage, which stores contacts and decrypted messages in the database, turns
 * signaling into call state, and then wakes every registered message listener on the UI thread.
 * The screens read and write the MutableState fields here, so changing a value recomposes whatever
 * reads it.
 */
package com.elderex.messenger

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import com.elderex.messenger.crypto.CryptoHelper
import com.elderex.messenger.db.DatabaseHelper
import com.elderex.messenger.network.WebRTCManager
import com.elderex.messenger.network.WebSocketClient
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

/**
 * Holds the state shared by all screens; the Compose screens receive the activity itself and
 * change its fields directly.
 */
class MainActivity : ComponentActivity() {
    enum class Screen { Home, Chat, Call }

    /**
     * Read by the when in setContent. Assigning a new value swaps the whole screen, which drops
     * the old screen's remembered state.
     */
    val currentScreen = mutableStateOf(Screen.Home)
    val callStatus = mutableStateOf("")
    val isInCall = mutableStateOf(false)
    val callPeerName = mutableStateOf("")
    val activeChatId = mutableStateOf("")
    val activeChatUsername = mutableStateOf("")

    lateinit var dbHelper: DatabaseHelper
    lateinit var myUserId: String
    lateinit var myUsername: String
    /**
     * Nullable only by declaration: onCreate sets it before any screen composes, which is why
     * screens dereference it with !!.
     */
    var myPublicKey: PublicKey? = null
    lateinit var myPrivateKey: PrivateKey
    lateinit var wsClient: WebSocketClient
    var webRTCManager: WebRTCManager? = null
    var activeCallPeerId: String? = null
    /**
     * The offer waits here until the user presses Connect. CallScreen shows that button only while
     * this is set and callStatus is exactly "Incoming call...".
     */
    var incomingOfferDescription: SessionDescription? = null
    /**
     * Compared with each chat_message sender: the "New message" toast is skipped while this equals
     * the sender's id.
     */
    var currentlyViewedChatId: String? = null
    /**
     * Callbacks run on the UI thread after every server frame; screens add one while they are
     * shown so their lists reload.
     */
    val messageListeners: MutableList<() -> Unit> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dbHelper = DatabaseHelper(this)
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        // The presence of private_key alone decides first start, so all four values are written
        // together in one edit.
        if (!prefs.contains("private_key")) {
            // First start: a new identity and key pair, kept for every later start.
            val id = UUID.randomUUID().toString()
            // EC with 256 bits gives the P-256 curve that CryptoHelper's ECDH works with.
            val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            prefs.edit()
                .putString("user_id", id)
                .putString("username", "user-" + id.take(8))
                .putString("public_key", CryptoHelper.encodePublicKey(keyPair.public))
                .putString("private_key", Base64.getEncoder().encodeToString(keyPair.private.encoded))
                .apply()
        }
        // apply() updates the in-memory preferences at once, so these reads see the values written
        // just above. The !! holds because all four keys are always written together. Example
        // username: an id starting 1b4e28ba gives "user-1b4e28ba".
        myUserId = prefs.getString("user_id", null)!!
        myUsername = prefs.getString("username", null)!!
        myPublicKey = CryptoHelper.decodePublicKey(prefs.getString("public_key", null)!!)
        // The private key was stored as its PKCS#8 encoding in Base64, so it is rebuilt with the
        // matching spec.
        myPrivateKey = KeyFactory.getInstance("EC")
            .generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(prefs.getString("private_key", null))))
        // Must run before setContent, because the screens read the lateinit wsClient during
        // composition.
        initWebSocket(this, this, callStatus, isInCall, currentScreen)
        setContent {
            AppTheme(this) {
                when (currentScreen.value) {
                    Screen.Home -> HomeScreen(this)
                    Screen.Chat -> ChatScreen(this)
                    Screen.Call -> CallScreen(this)
                }
            }
        }
    }

    /**
     * Calls need only the microphone permission; requestCallPermissions asks for the same single
     * permission.
     */
    fun hasCallPermissions() = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    fun requestCallPermissions() = requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), CALL_PERMISSIONS_REQUEST)

    /**
     * Parses one text frame and branches on its "type"; other types are ignored apart from the
     * listener pass at the end. Database work runs on the calling thread, and only UI work is
     * posted with runOnUiThread.
     */
    fun handleIncomingServerMessage(text: String, context: Context) {
        val json = JSONObject(text)
        when (json.getString("type")) {
            "users" -> {
                val users = json.getJSONArray("payload")
                for (i in 0 until users.length()) {
                    val user = users.getJSONObject(i)
                    // The server list includes this user, who is skipped so they never appear as
                    // their own contact. saveContact replaces a row with the same id, so repeated
                    // lists update names and keys.
                    if (user.getString("id") != myUserId) {
                        dbHelper.saveContact(user.getString("id"), user.getString("username"), user.getString("publicKey"))
                    }
                }
            }
            "chat_message" -> {
                val senderId = json.getString("senderId")
                // The payload object is turned back into text and decrypted with this user's
                // private key and the sender's public key it carries; the plaintext is what gets
                // stored.
                val content = MessageDecryptor.decryptMessage(json.getJSONObject("payload").toString(), myPrivateKey)
                // contactId is the sender's id, so the message is filed under that chat, and a
                // random UUID keeps insertOrThrow from meeting a duplicate key. Text beginning
                // with ATTACHMENT_PREFIX, such as {"type":"attachment","name":"report.pdf",...},
                // is stored as an attachment.
                dbHelper.saveMessage(UUID.randomUUID().toString(), senderId, senderId, content, content.startsWith(ATTACHMENT_PREFIX))
                if (currentlyViewedChatId != senderId) {
                    runOnUiThread { Toast.makeText(context, "New message", Toast.LENGTH_SHORT).show() }
                }
            }
            "signaling" -> {
                val senderId = json.getString("senderId")
                val signal = json.getJSONObject("payload")
                // Signaling writes Compose state and drives the WebRTC objects, so it runs on the
                // UI thread.
                runOnUiThread { handleSignal(senderId, signal) }
            }
        }
        // Runs for every frame, including unknown types. A copy of the list is iterated, so a
        // listener that adds or removes listeners cannot break the loop.
        runOnUiThread { messageListeners.toList().forEach { it() } }
    }

    /**
     * An offer only records state and opens the call screen; nothing answers until the user
     * connects. Answers and candidates are dropped while webRTCManager is null.
     */
    private fun handleSignal(senderId: String, signal: JSONObject) {
        when (signal.getString("type")) {
            "offer" -> {
                incomingOfferDescription = SessionDescription(SessionDescription.Type.OFFER, signal.getString("sdp"))
                activeCallPeerId = senderId
                // A caller who is not a saved contact is shown by raw id.
                callPeerName.value = dbHelper.listContacts().find { it["id"] == senderId }?.get("username") ?: senderId
                callStatus.value = "Incoming call..."
                isInCall.value = true
                currentScreen.value = Screen.Call
            }
            "answer" -> webRTCManager?.handleAnswer(SessionDescription(SessionDescription.Type.ANSWER, signal.getString("sdp")))
            "candidate" -> webRTCManager?.addIceCandidate(
                IceCandidate(signal.getString("sdpMid"), signal.getInt("sdpMLineIndex"), signal.getString("candidate"))
            )
            "hangup" -> EndCallAction(this, isInCall, currentScreen)()
        }
    }

    suspend fun uploadEncryptedAttachment(uri: Uri, context: Context, contactId: String): Unit = withContext(Dispatchers.IO) {
        val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val attachment = JSONObject()
            .put("type", "attachment")
            .put("name", uri.lastPathSegment ?: "file")
            .put("size", bytes.size)
            .put("data", Base64.getEncoder().encodeToString(bytes))
        // this@MainActivity is needed because inside withContext a plain this is the coroutine
        // scope.
        sendEncryptedMessage(attachment.toString(), dbHelper, myPrivateKey, wsClient, contactId, myUserId, this@MainActivity)
    }

    fun openAttachment(attachmentJson: String, context: Context) {
        val attachment = JSONObject(attachmentJson)
        // File(name).name keeps only the last path element, so a name like "a/b/report.pdf" is
        // written as cacheDir/report.pdf. An existing file with that name is overwritten.
        val file = File(context.cacheDir, File(attachment.getString("name")).name)
        file.writeBytes(Base64.getDecoder().decode(attachment.getString("data")))
        val uri = FileProvider.getUriForFile(context, "$packageName.fileprovider", file)
        startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    companion object {
        const val PREFS = "messenger"
        /**
         * Used only when no "server_url" preference is stored.
         */
        private const val DEFAULT_SERVER_URL = "ws://127.0.0.1:8080"
        private const val CALL_PERMISSIONS_REQUEST = 1
        /**
         * Matches the start of attachment JSON text whose first key is "type".
         */
        internal const val ATTACHMENT_PREFIX = "{\"type\":\"attachment\""

        /**
         * Reads the server URL on each call and replaces activity.wsClient with a new client whose
         * listener receives the screen state. OkHttp opens the socket asynchronously, so frames
         * arrive later on another thread.
         */
        fun initWebSocket(
            activity: MainActivity,
            context: Context,
            callStatus: MutableState<String>,
            isInCall: MutableState<Boolean>,
            currentScreen: MutableState<Screen>,
        ) {
            val url = context.getSharedPreferences(PREFS, MODE_PRIVATE).getString("server_url", DEFAULT_SERVER_URL)!!
            activity.wsClient = WebSocketClient(url, MainAppWebSocketListener(activity, context, callStatus, isInCall, currentScreen))
            activity.wsClient.connect()
        }

        fun refreshContacts(
            scope: CoroutineScope,
            dbHelper: DatabaseHelper,
            contactsState: MutableState<List<Map<String, String>>>,
        ) {
            // The query runs on IO, and the result is assigned straight to the state, which
            // recomposes the list.
            scope.launch(Dispatchers.IO) { contactsState.value = dbHelper.listContacts() }
        }

        fun chatScreenRefreshMessages(
            scope: CoroutineScope,
            dbHelper: DatabaseHelper,
            contactId: String,
            messages: MutableState<List<Map<String, Any>>>,
        ) {
            // Maps each stored Message into the key set the chat list reads; "attachment" is ""
            // for text rows.
            scope.launch(Dispatchers.IO) {
                // Stored messages are plaintext, so the content is shown as it is.
                refreshChatMessages(
                    dbHelper.getMessages(contactId).map { msg ->
                        mapOf<String, Any>(
                            "content" to msg.encryptedContent,
                            "sender_id" to msg.senderId,
                            "timestamp" to msg.timestamp,
                            "type" to msg.messageType,
                            "attachment" to (msg.attachmentData ?: ""),
                        )
                    },
                    messages,
                )
            }
        }
    }
}
