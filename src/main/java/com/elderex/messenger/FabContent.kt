/*
 * Shows a "+" floating button that sets showAddContact to true, which opens the add-contact flow
 * driven by that shared state.
 */
package com.elderex.messenger

import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun FabContent(
    tabIndex: MutableState<Int>,
    showAddContact: MutableState<Boolean>
) {
    // The button appears only on tab 0, the index that TabsContent gives the contacts tab.
    if (tabIndex.value == 0) {
        FloatingActionButton(
            onClick = {
                showAddContact.value = true
            }
        ) {
            Text("+")
        }
    }
}
