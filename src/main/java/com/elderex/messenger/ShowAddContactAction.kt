/*
 * A no-argument action that sets the add-contact flag state to true each time it is invoked.
 */
package com.elderex.messenger

import androidx.compose.runtime.MutableState

internal class ShowAddContactAction(
    private val showAddContactState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAddContactState.value = true
    }
}
