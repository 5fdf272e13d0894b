/*
 * Starts the home screen in two steps. Contacts are first reloaded through
 * MainActivity.refreshContacts with the database helper. Then a get_users request is sent over the
 * WebSocket.
 */
package com.elderex.messenger

import androidx.compose.runtime.MutableState

import com.elderex.messenger.db.DatabaseHelper
import com.elderex.messenger.network.WebSocketClient

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal suspend fun loadHomeScreen(
    wsClient: WebSocketClient,
    scope: CoroutineScope,
    dbHelper: DatabaseHelper,
    contactsState: MutableState<List<Map<String, String>>>,
) {
    MainActivity.refreshContacts(
        scope,
        dbHelper,
        contactsState,
    )
    // The request is a JSON object with a single field, type set to get_users, serialized to a
    // string.
    wsClient.send(
        JSONObject()
            .apply { put("type", "get_users") }
            .toString(),
    )
}
