/*
 * Binds one contact map to a no-argument callback that reports a started call with its id and
 * username.
 */
package com.elderex.messenger

internal class CallStartAction(
    private val onCallStarted: (contactId: String, contactName: String) -> Unit,
    private val contact: Map<String, String>
) : () -> Unit {
    override fun invoke() {
        // The `!!` throws NullPointerException if "id" or "username" is missing.
        onCallStarted(contact["id"]!!, contact["username"]!!)
    }
}
