/*
 * Wraps a contacts reload as a no-argument function object. Each invocation calls
 * MainActivity.refreshContacts with the scope, database helper and contacts state captured at
 * construction.
 */
package com.elderex.messenger

import androidx.compose.runtime.MutableState

import com.elderex.messenger.db.DatabaseHelper

import kotlinx.coroutines.CoroutineScope

internal class HomeScreenContactsListener(
    private val scope: CoroutineScope,
    private val dbHelper: DatabaseHelper,
    private val contactsState: MutableState<List<Map<String, String>>>,
) : () -> Unit {
    override fun invoke() {
        MainActivity.refreshContacts(
            scope,
            dbHelper,
            contactsState,
        )
    }
}
