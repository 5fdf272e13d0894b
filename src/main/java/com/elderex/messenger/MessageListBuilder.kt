/*
 * Renders a chat's messages in a lazy list and draws each one as a bubble aligned by sender.
 * MessageListBuilder is passed in as the list's content lambda: it reads the shared messages
 * state, reverses it and emits one item per message. MessageBubble then decides, for each message,
 * whether its content becomes a parsed attachment card or a plain text bubble.
 */
package com.elderex.messenger

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

class MessageListBuilder(
    private val messages: MutableState<List<Map<String, Any>>>,
    private val myUserId: String,
    private val activity: MainActivity,
    private val context: Context
) : (LazyListScope) -> Unit {

    override fun invoke(listScope: LazyListScope) {
        // Reversed copy, so the last entry of messages is shown at index 0; items have no key, so
        // they are identified by position.
        val reversed = messages.value.reversed()
        listScope.items(
            count = reversed.size,
            key = null,
            contentType = { null },
            itemContent = { index ->
                val msg = reversed[index]
                val isMe = msg["sender_id"] == myUserId
                MessageBubble(msg, isMe, activity, context)
            }
        )
    }
}

/**
 * One message: an attachment payload as a file card, everything else as a text bubble.
 */
@Composable
internal fun MessageBubble(msgMap: Map<String, Any>, isMe: Boolean, activity: MainActivity, context: Context) {
    // content must be a String; a missing or non-string value makes this cast throw.
    val text = msgMap["content"] as String
    // Either the shared prefix or the literal JSON opening marks an attachment, but the JSON is
    // still parsed below before a card is shown.
    val isAttachment = text.startsWith(MainActivity.ATTACHMENT_PREFIX) || text.startsWith("{\"type\": \"attachment\"")
    var attName = ""
    var attSize = ""
    var attParsed = false
    if (isAttachment) {
        try {
            val attJson = JSONObject(text)
            attName = attJson.optString("name", "Plik")
            val size = attJson.optLong("size", 0L)
            // Whole units by integer division: 1,572,864 bytes gives "1 MB", 500,000 bytes gives
            // "488 KB", and exactly 1,048,576 bytes gives "1024 KB" because the test is strict.
            attSize = if (size > 1024 * 1024) "${(size / 1024 / 1024)} MB" else "${(size / 1024)} KB"
            attParsed = true
        } catch (e: Exception) {
            // Malformed attachment payload: the message is shown as plain text
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start
    ) {
        // An attachment whose JSON failed to parse falls through to the text branch and shows its
        // raw payload.
        if (isAttachment && attParsed) {
            Card(
                modifier = Modifier
                    .padding(vertical = 4.dp)
                    .widthIn(max = 240.dp),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (isMe) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                MessageBubbleContent(isMe, attName, attSize, activity, text, context)
            }
        } else {
            Card(
                modifier = Modifier.padding(vertical = 4.dp),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (isMe) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                MessageTextContent(text, isMe)
            }
        }
    }
}
