/*
 * Writes every edit of the new contact's id field directly into its shared state.
 */
package com.elderex.messenger

import androidx.compose.runtime.MutableState

internal class NewContactIdChanged(
    private val newContactIdState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        newContactIdState.value = value
    }
}
