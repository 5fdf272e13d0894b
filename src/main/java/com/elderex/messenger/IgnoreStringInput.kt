package com.elderex.messenger

/**
 * Handler for text input that discards every value it receives.
 */
object IgnoreStringInput : Function1<String, Unit> {
    override fun invoke(it: String) {
    }
}
