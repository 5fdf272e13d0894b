/*
 * A string callback that discards its argument, for inputs that need no handling.
 */
package com.elderex.messenger

object IgnoreStringInput : (String) -> Unit {
    override fun invoke(value: String) {
    }
}
