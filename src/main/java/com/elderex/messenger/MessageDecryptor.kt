package com.elderex.messenger

import com.elderex.messenger.crypto.CryptoHelper
import java.security.PrivateKey
import org.json.JSONException
import org.json.JSONObject

object MessageDecryptor {
    /**
     * Decrypts a wire payload {"data", "publicKey"} with our private key and the sender's key it
     * carries. Anything else (stored messages are plaintext) comes back as it is.
     */
    fun decryptMessage(content: String, privateKey: PrivateKey): String {
        val payload = try {
            JSONObject(content)
        } catch (e: JSONException) {
            return content
        }
        if (!payload.has("data") || !payload.has("publicKey")) return content
        val sharedKey = CryptoHelper.deriveSharedKey(privateKey, CryptoHelper.decodePublicKey(payload.getString("publicKey")))
        return CryptoHelper.decrypt(payload.getString("data"), sharedKey)
    }
}
