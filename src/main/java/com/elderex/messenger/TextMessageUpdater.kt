/*
 * Replaces the shared text state with each new value it receives.
 */
package com.elderex.messenger

import androidx.compose.runtime.MutableState

class TextMessageUpdater(
    private val textMsg: MutableState<String>
) : (String) -> Unit {

    override fun invoke(value: String) {
        textMsg.value = value
    }
}
