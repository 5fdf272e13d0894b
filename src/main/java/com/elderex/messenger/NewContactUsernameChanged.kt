package com.elderex.messenger

import androidx.compose.runtime.MutableState

internal class NewContactUsernameChanged(
    private val newContactUsernameState: MutableState<String>,
) : Function1<String, Unit> {
    /**
     * Stores input untrimmed, so a space-only username passes the non-empty check.
     */
    override fun invoke(it: String) {
        newContactUsernameState.value = it
    }
}
