/*
 * Draws the chat screen: a scrolling list of message bubbles above an input row with attach, text
 * and send controls. The message list and the draft text live in MutableState objects supplied by
 * the caller, so writes to them here recompose the screen. Sending runs in the supplied coroutine
 * scope. The trimmed draft goes to sendEncryptedMessage, and then the whole list is rebuilt from
 * the database, with every stored message decrypted using the user's private key. Attaching only
 * launches the picker; the chosen Uri comes back through the launcher's own result callback.
 */
package com.elderex.messenger

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elderex.messenger.db.DatabaseHelper
import com.elderex.messenger.network.WebSocketClient

import java.security.PrivateKey

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All dependencies arrive through the constructor, so invoke can be called like a composable
 * function with only the caller's content padding.
 */
internal class ChatScreenBody(
    private val messagesState: MutableState<List<Map<String, Any>>>,
    private val myUserId: String,
    private val activity: MainActivity,
    private val context: Context,
    private val attachmentPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val textMsgState: MutableState<String>,
    private val scope: CoroutineScope,
    private val dbHelper: DatabaseHelper,
    private val myPrivateKey: PrivateKey,
    private val wsClient: WebSocketClient,
    private val contactId: String
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
            // The caller's padding is applied to the whole column, so both the list and the input
            // row stay inside it.
            Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                // weight(1f) gives the list all the height the input row leaves free, which keeps
                // the row pinned to the bottom. reverseLayout also starts the list scrolled to its
                // bottom end.
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth().padding(16.dp),
                    reverseLayout = true
                ) {
                    // Newest message first; reverseLayout draws it at the bottom
                    val reversedMsgs =
                        messagesState.value
                            .asReversed()

                    // Example: a state of [m1, m2, m3] becomes [m3, m2, m1], and reverseLayout
                    // stacks the items upward, so m1 sits at the top and m3 at the bottom. isMe is
                    // true only when sender_id equals myUserId; if the key is missing, null is
                    // compared and the result is false.
                    items(reversedMsgs) { msgMap ->
                        MessageBubble(
                            msgMap = msgMap,
                            isMe = msgMap["sender_id"] == myUserId,
                            activity = activity,
                            context = context,
                        )
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = { attachmentPickerLauncher.launch("*/*") }) {
                        Icon(Icons.Default.AttachFile, contentDescription = "Attach")
                    }
                    // The field both reads and writes textMsgState, so the send button's click
                    // handler sees exactly the text shown.
                    OutlinedTextField(
                        value = textMsgState.value,
                        onValueChange = { textMsgState.value = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Message (e2e encrypted)…") },
                        shape = RoundedCornerShape(24.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    IconButton(
                        onClick = {
                            // The text is trimmed and the field cleared before sending, so
                            // surrounding spaces and newlines are never sent and blank text sends
                            // nothing.
                            val text = textMsgState.value.trim()
                            textMsgState.value = ""
                            if (text.isNotEmpty()) scope.launch {
                                // This call runs before the reload below in the same coroutine, so
                                // the reload starts only after it returns. If it throws, the
                                // reload is skipped and the list keeps its old contents.
                                sendEncryptedMessage(
                                    text,
                                    dbHelper,
                                    myPrivateKey,
                                    wsClient,
                                    contactId,
                                    myUserId,
                                    activity,
                                )
                                // The list is replaced wholesale from the database rather than
                                // appended to, and every message is decrypted again. A null
                                // attachmentData becomes an empty string because the map values
                                // are typed Any, which does not allow null.
                                messagesState.value =
                                    dbHelper.getMessages(contactId).map { msg ->
                                        mapOf<String, Any>(
                                            "content" to
                                                MessageDecryptor.decryptMessage(
                                                    msg.encryptedContent,
                                                    myPrivateKey,
                                                ),
                                            "sender_id" to msg.senderId,
                                            "timestamp" to msg.timestamp,
                                            "type" to msg.messageType,
                                            "attachment" to (msg.attachmentData ?: ""),
                                        )
                                    }
                            }
                        }
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
                    }
                }
            }
    }
}
