/*
 * Checks, under Robolectric, the rules the jobs rest on. A message encrypted for one EC key pair
 * can be read only with that pair's private key, and text not in the wire format comes back
 * unchanged. The store keeps one contact per id, and it returns a contact's messages in the order
 * saved, each with its type and attachment field.
 */
package com.elderex.messenger

import com.elderex.messenger.crypto.CryptoHelper
import com.elderex.messenger.db.DatabaseHelper
import java.security.KeyPairGenerator
import javax.crypto.AEADBadTagException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on: encryption and the local store. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun onlyTheRecipientDecryptsAndPlaintextPassesThrough() {
        val (sender, recipient, other) = List(3) { KeyPairGenerator.getInstance("EC").genKeyPair() }
        // The recipient derives the same key from its own private key and the sender key sent
        // under "publicKey".
        val data = CryptoHelper.encrypt("secret", CryptoHelper.deriveSharedKey(sender.private, recipient.public))
        val wire = JSONObject().put("data", data).put("publicKey", CryptoHelper.encodePublicKey(sender.public)).toString()
        assertEquals("secret", MessageDecryptor.decryptMessage(wire, recipient.private))
        // Any other private key derives a different key, so the authentication tag check fails.
        assertThrows(AEADBadTagException::class.java) { MessageDecryptor.decryptMessage(wire, other.private) }
        // Input that is not a wire object is returned as it is.
        assertEquals("stored text", MessageDecryptor.decryptMessage("stored text", recipient.private))
    }

    @Test
    fun contactsAreKeptByIdAndMessagesByContactInOrder() {
        DatabaseHelper(context).apply {
            saveContact("a", "Ann", "k1")
            saveContact("b", "Bob", "k2")
            // Saving id "a" again replaces Ann/k1, leaving one row for "a".
            saveContact("a", "Anna", "k3")
            deleteContact("b")
            saveMessage("1", "a", "me", "first", false)
            // The last flag marks an attachment, which gets type "attachment" and its content as
            // attachmentData. Text messages get null there.
            saveMessage("2", "a", "a", "{file}", true)
            // This message is saved for deleted contact "b" but stays out of getMessages("a").
            saveMessage("3", "b", "b", "other", false)
        }
        // A new helper on the same context shows the rows are not held only in the first instance.
        val reopened = DatabaseHelper(context)
        assertEquals(listOf(mapOf("id" to "a", "username" to "Anna", "public_key" to "k3")), reopened.listContacts())
        val messages = reopened.getMessages("a")
        assertEquals(listOf("first", "{file}"), messages.map { it.encryptedContent })
        assertEquals(listOf("text", "attachment"), messages.map { it.messageType })
        assertEquals(listOf(null, "{file}"), messages.map { it.attachmentData })
    }
}
