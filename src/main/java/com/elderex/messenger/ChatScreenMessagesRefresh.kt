/*
 * Replaces the chat's displayed message list with an already built list in a single assignment.
 */
package com.elderex.messenger

import androidx.compose.runtime.MutableState

internal suspend fun refreshChatMessages(
    list: List<Map<String, Any>>,
    messagesState: MutableState<List<Map<String, Any>>>,
) {
    messagesState.value = list
}
