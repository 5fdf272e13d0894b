/*
 * Converts EC keys to and from Base64 text and encrypts message text. Sender and receiver reach
 * the same AES key from their own private key and the other's public key, so only public keys
 * travel.
 */
package com.elderex.messenger.crypto

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * End-to-end encryption: EC P-256 keys, an ECDH shared secret hashed with SHA-256 into an AES key,
 * and AES-GCM with the 12-byte IV in front of the ciphertext, all as Base64 text.
 */
object CryptoHelper {
    private const val IV_SIZE = 12

    fun encodePublicKey(key: PublicKey): String = Base64.getEncoder().encodeToString(key.encoded)

    fun decodePublicKey(encoded: String): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(encoded)))

    fun deriveSharedKey(privateKey: PrivateKey, publicKey: PublicKey): SecretKey {
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(privateKey)
        agreement.doPhase(publicKey, true)
        // SHA-256 of the ECDH secret gives 32 bytes, which is an AES-256 key.
        return SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), "AES")
    }

    fun encrypt(text: String, key: SecretKey): String {
        // A fresh random IV on every call, since GCM must never reuse one under the same key.
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        // Layout is IV, then ciphertext, then the 16-byte tag: "hi" gives 12 + 2 + 16 = 30 bytes,
        // or 40 Base64 characters.
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(text.toByteArray()))
    }

    fun decrypt(data: String, key: SecretKey): String {
        val bytes = Base64.getDecoder().decode(data)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The IV is read back from the first 12 bytes. doFinal checks the tag and throws
        // AEADBadTagException for a wrong key or altered data.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, IV_SIZE))
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE))
    }
}
