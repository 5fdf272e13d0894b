package com.elderex.messenger

import androidx.compose.runtime.MutableState

class TextMessageUpdater(
    private val textMsg: MutableState<String>
) : Function1<String, Unit> {

    /**
     * Called on each edit, so the field state always mirrors the input.
     */
    override fun invoke(it: String) {
        textMsg.value = it
    }
}
