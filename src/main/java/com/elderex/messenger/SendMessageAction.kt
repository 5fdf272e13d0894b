/*
 * Sends a typed chat message end to end. SendMessageAction takes the current input, clears it and,
 * on an IO coroutine, calls sendEncryptedMessage, then reloads the message list from the database.
 * sendEncryptedMessage looks up the contact's stored public key and derives a shared key from it
 * and the user's private key. It then encrypts the text, sends a JSON envelope through the
 * WebSocket and saves the plaintext locally.
 */
package com.elderex.messenger

import androidx.compose.runtime.MutableState
import com.elderex.messenger.crypto.CryptoHelper
import com.elderex.messenger.db.DatabaseHelper
import com.elderex.messenger.network.WebSocketClient
import java.security.PrivateKey
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SendMessageAction(
    private val scope: CoroutineScope,
    private val textMsg: MutableState<String>,
    private val dbHelper: DatabaseHelper,
    private val myPrivateKey: PrivateKey,
    private val wsClient: WebSocketClient,
    private val contactId: String,
    private val myUserId: String,
    private val activity: MainActivity,
    private val messages: MutableState<List<Map<String, Any>>>
) : () -> Unit {

    override fun invoke() {
        // Empty input does nothing; the text is captured and the field cleared before the
        // background work starts.
        if (textMsg.value.isNotEmpty()) {
            val msg = textMsg.value
            textMsg.value = ""
            scope.launch(Dispatchers.IO) {
                sendEncryptedMessage(msg, dbHelper, myPrivateKey, wsClient, contactId, myUserId, activity)
                // Runs after the send and save finish, so the new message is already in the
                // database when the list is reloaded.
                MainActivity.chatScreenRefreshMessages(scope, dbHelper, contactId, messages)
            }
        }
    }
}

/**
 * Encrypts msg for the contact, sends it over the socket and stores it; an attachment payload is
 * stored as an attachment.
 */
internal suspend fun sendEncryptedMessage(
    msg: String,
    dbHelper: DatabaseHelper,
    myPrivateKey: PrivateKey,
    wsClient: WebSocketClient,
    contactId: String,
    myUserId: String,
    activity: MainActivity,
): Unit = withContext(Dispatchers.IO) {
    val contacts = dbHelper.listContacts()
    val recipient = contacts.find { it["id"] == contactId }
    val recipientPubKey = recipient?.get("public_key") ?: ""
    // With no matching contact or no stored key, nothing is sent or saved and the call returns
    // silently.
    if (recipientPubKey.isNotEmpty()) {
        val recipientPubKeyObj = CryptoHelper.decodePublicKey(recipientPubKey)
        val sharedKey = CryptoHelper.deriveSharedKey(myPrivateKey, recipientPubKeyObj)
        val encrypted = CryptoHelper.encrypt(msg, sharedKey)
        val payload = JSONObject().apply {
            put("type", "chat_message")
            put("senderId", myUserId)
            put("recipientId", contactId)
            put("payload", JSONObject().apply {
                put("data", encrypted)
                // The sender's public key travels with the ciphertext; myPublicKey must be set or
                // this throws.
                put("publicKey", CryptoHelper.encodePublicKey(activity.myPublicKey!!))
            })
        }
        wsClient.send(payload.toString())
        val msgId = UUID.randomUUID().toString()
        // The attachment flag is set only by the prefix, and the plaintext, not the ciphertext, is
        // stored.
        dbHelper.saveMessage(msgId, contactId, myUserId, msg, msg.startsWith(MainActivity.ATTACHMENT_PREFIX))
    }
}
