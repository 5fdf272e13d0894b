/*
 * Stores every typed value of the new contact's key field in its shared state.
 */
package com.elderex.messenger

import androidx.compose.runtime.MutableState

internal class NewContactKeyChanged(
    private val newContactKeyState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        newContactKeyState.value = value
    }
}
