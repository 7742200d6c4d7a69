package com.lordavik.android2

import android.util.Base64

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Decrypts the server's answers: Base64 of a 16-byte IV followed by the AES/CBC ciphertext, under
 * the SHA-256 digest of the key text.
 */
object EncryptDecrypt {
    fun decrypt(key: String, text: String): String {
        val bytes = Base64.decode(text, Base64.DEFAULT)
        // The 32-byte SHA-256 digest makes this AES-256, whatever the length of the key text.
        val secret = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8)), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, secret, IvParameterSpec(bytes, 0, 16))
        // A wrong key usually fails the padding check here and throws.
        return String(cipher.doFinal(bytes, 16, bytes.size - 16), Charsets.UTF_8)
    }
}
