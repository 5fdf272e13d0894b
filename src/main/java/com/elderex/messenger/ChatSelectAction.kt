/*
 * Binds one contact map to a no-argument callback that reports the selected chat with its id and
 * username.
 */
package com.elderex.messenger

internal class ChatSelectAction(
    private val onChatSelected: (contactId: String, contactName: String) -> Unit,
    private val contact: Map<String, String>
) : () -> Unit {
    override fun invoke() {
        // The `!!` throws NullPointerException if either key is missing.
        onChatSelected(contact["id"]!!, contact["username"]!!)
    }
}
