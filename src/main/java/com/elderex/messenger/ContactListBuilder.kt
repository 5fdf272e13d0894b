/*
 * Adds one clickable card per contact map in contactsState to a lazy list. Tapping a card runs
 * ChatSelectAction with onChatSelected. Each card's body is a ContactCardContent that gets the
 * call callback, the scope, the database helper and the same contacts state.
 */
package com.elderex.messenger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elderex.messenger.db.DatabaseHelper

import kotlinx.coroutines.CoroutineScope

/**
 * It implements the function type, so an instance can be passed directly as lazy list content.
 */
internal class ContactListBuilder(
    private val contactsState: MutableState<List<Map<String, String>>>,
    private val onChatSelected: (String, String) -> Unit,
    private val onCallStarted: (String, String) -> Unit,
    private val scope: CoroutineScope,
    private val dbHelper: DatabaseHelper,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // The list is read once, so the item count and the per-index lookups use the same list.
        val list = contactsState.value
        // Because key is null, each item is keyed by its position, so removing a contact shifts
        // any remembered state of the later cards.
        listScope.items(
            count = list.size,
            key = null,
            contentType = { null },
        ) { index ->
            val contact = list[index]
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
                    .clickable(onClick = ChatSelectAction(onChatSelected, contact)),
                shape = RoundedCornerShape(12.dp),
                content = { ContactCardContent(contact, onCallStarted, scope, dbHelper, contactsState) },
            )
        }
    }
}
