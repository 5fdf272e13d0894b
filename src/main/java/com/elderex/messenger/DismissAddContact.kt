/*
 * Hides the add-contact form by setting its shared visibility flag to false.
 */
package com.elderex.messenger

import androidx.compose.runtime.MutableState

internal class DismissAddContact(
    private val showAddContactState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAddContactState.value = false
    }
}
