/*
 * Renders the Add button of the add-contact form. A click with all three fields non-empty saves
 * the contact through DatabaseHelper on the IO dispatcher, then calls refreshContacts with the
 * shared contacts state, and hides the form.
 */
package com.elderex.messenger

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.elderex.messenger.MainActivity.Companion.refreshContacts
import com.elderex.messenger.db.DatabaseHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class AddContactButton(
    private val scope: CoroutineScope,
    private val newContactUsernameState: MutableState<String>,
    private val newContactIdState: MutableState<String>,
    private val newContactKeyState: MutableState<String>,
    private val dbHelper: DatabaseHelper,
    private val contactsState: MutableState<List<Map<String, String>>>,
    private val showAddContactState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // If any field is empty the click does nothing, though text of only spaces still passes
        // isNotEmpty.
        Button(
            onClick = {
                if (newContactUsernameState.value.isNotEmpty() && newContactIdState.value.isNotEmpty() && newContactKeyState.value.isNotEmpty()) {
                    // The three field states are read when this coroutine runs, not at the moment
                    // of the click.
                    scope.launch(Dispatchers.IO) {
                        dbHelper.saveContact(newContactIdState.value, newContactUsernameState.value, newContactKeyState.value)
                        // This runs only after saveContact returns, because both calls are in the
                        // same coroutine.
                        refreshContacts(scope, dbHelper, contactsState)
                    }
                    // The form is hidden right after the launch, without waiting for the save.
                    showAddContactState.value = false
                }
            },
            content = { Text("Add") },
        )
    }
}
