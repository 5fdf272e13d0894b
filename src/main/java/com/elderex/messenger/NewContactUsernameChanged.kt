/*
 * Copies every edit of the new contact's username field into its shared state, unfiltered.
 */
package com.elderex.messenger

import androidx.compose.runtime.MutableState

internal class NewContactUsernameChanged(
    private val newContactUsernameState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        newContactUsernameState.value = value
    }
}
