/*
 * Deletes one contact from the database on the IO dispatcher, then calls refreshContacts with the
 * same scope and state holder so the shown list is updated.
 */
package com.elderex.messenger

import androidx.compose.runtime.MutableState
import com.elderex.messenger.MainActivity.Companion.refreshContacts
import com.elderex.messenger.db.DatabaseHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ContactDeleteAction(
    private val scope: CoroutineScope,
    private val dbHelper: DatabaseHelper,
    private val contact: Map<String, String>,
    private val contacts: MutableState<List<Map<String, String>>>
) : () -> Unit {
    override fun invoke() {
        // Database work runs off the main thread
        scope.launch(Dispatchers.IO) {
            // Throws inside the coroutine if the map has no "id"; the refresh call is then never
            // reached.
            dbHelper.deleteContact(contact["id"]!!)
            // Runs only after the delete returns, so the refresh follows the delete.
            refreshContacts(scope, dbHelper, contacts)
        }
    }
}
