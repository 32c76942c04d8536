/*
 * Encrypts and decrypts backup bytes with a password, using a fixed layout: header, 16-byte salt,
 * 12-byte IV, then ciphertext ending in a 16-byte tag. Both directions derive the key in cipher
 * from the password and the stored salt, and both authenticate the header. The constants are
 * shared by both directions, so changing any of them stops older files from decrypting.
 */
package com.belrilix.app.data.backup

import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Шифрование резервной копии паролем: ключ AES-256 из PBKDF2-HMAC-SHA256, шифр AES-GCM.
 * Файл: магия `BLXB`, версия, соль, IV, шифртекст с тегом.
 *
 * [decrypt] throws [AEADBadTagException] for a wrong password (RestoreFailReason.BAD_PASSWORD)
 * and IllegalArgumentException for bytes that are not a backup (RestoreFailReason.BAD_FILE).
 */
object BackupCrypto {
    private val MAGIC = "BLXB".toByteArray(Charsets.US_ASCII)
    private const val VERSION: Byte = 1
    private const val SALT_BYTES = 16
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
    private const val ITERATIONS = 100_000
    /**
     * 4 magic bytes plus 1 version byte make a 5-byte header.
     */
    private val HEADER_BYTES = MAGIC.size + 1

    fun encrypt(plain: ByteArray, password: String): ByteArray {
        // A fresh salt and IV on every call, so encrypting the same input twice gives different
        // output. GCM requires that an IV is never reused with the same key.
        val random = SecureRandom()
        val salt = ByteArray(SALT_BYTES).also(random::nextBytes)
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val header = MAGIC + VERSION
        return header + salt + iv + cipher(Cipher.ENCRYPT_MODE, password, salt, iv, header).doFinal(plain)
    }

    fun decrypt(data: ByteArray, password: String): ByteArray {
        // 5 + 16 + 12 = 33, the offset where the ciphertext starts.
        val bodyStart = HEADER_BYTES + SALT_BYTES + IV_BYTES
        val header = data.copyOfRange(0, minOf(HEADER_BYTES, data.size))
        // At least 49 bytes are needed, because even empty content carries the 16-byte tag. The
        // minOf above keeps copyOfRange valid for inputs shorter than the header.
        require(data.size >= bodyStart + TAG_BITS / 8 && header.contentEquals(MAGIC + VERSION)) {
            "not a backup file"
        }
        val salt = data.copyOfRange(HEADER_BYTES, HEADER_BYTES + SALT_BYTES)
        val iv = data.copyOfRange(HEADER_BYTES + SALT_BYTES, bodyStart)
        return cipher(Cipher.DECRYPT_MODE, password, salt, iv, header).doFinal(data, bodyStart, data.size - bodyStart)
    }

    // The header is authenticated along with the content.
    private fun cipher(mode: Int, password: String, salt: ByteArray, iv: ByteArray, header: ByteArray): Cipher {
        // 100,000 iterations yield a 256-bit AES key.
        val spec = PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)
        val key = SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, key, GCMParameterSpec(TAG_BITS, iv))
            updateAAD(header)
        }
    }
}
