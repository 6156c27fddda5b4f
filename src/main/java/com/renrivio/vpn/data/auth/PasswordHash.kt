package com.renrivio.vpn.data.auth

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Salted PBKDF2 password hash. The stored string carries everything needed to
 * verify it: "pbkdf2-sha256$iterations$salt$hash" (salt and hash in Base64).
 * Slow on purpose: call it off the main thread.
 */
object PasswordHash {

    private const val SCHEME = "pbkdf2-sha256"
    private const val ALGORITHM = "PBKDF2WithHmacSHA256"
    /**
     * The count is written into every hash string and read back by verify, so changing it affects
     * only new hashes.
     */
    private const val ITERATIONS = 120_000
    private const val SALT_BYTES = 16
    private const val KEY_BITS = 256

    fun create(password: String): String {
        // Each call uses a fresh random salt, so two hashes of the same password differ.
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val hash = derive(password, salt, ITERATIONS, KEY_BITS)
        val b64 = Base64.getEncoder()
        return listOf(SCHEME, ITERATIONS.toString(), b64.encodeToString(salt), b64.encodeToString(hash))
            .joinToString("$")
    }

    /** False for a wrong password and for any string [create] could not have made. */
    fun verify(password: String, stored: String): Boolean {
        val parts = stored.trim().split('$')
        if (parts.size != 4 || parts[0] != SCHEME) return false
        // Zero and negative counts are rejected here, before they reach PBKDF2.
        val iterations = parts[1].toIntOrNull()?.takeIf { it > 0 } ?: return false
        val b64 = Base64.getDecoder()
        val salt = runCatching { b64.decode(parts[2]) }.getOrNull() ?: return false
        val expected = runCatching { b64.decode(parts[3]) }.getOrNull() ?: return false
        if (salt.isEmpty() || expected.isEmpty()) return false
        // The key length comes from the stored hash, e.g. 32 bytes → 256 bits, so the comparison
        // is always between arrays of equal length.
        val actual = derive(password, salt, iterations, expected.size * 8)
        // Constant-time comparison: how long it takes does not depend on how many leading bytes
        // match.
        return MessageDigest.isEqual(actual, expected)
    }

    private fun derive(password: String, salt: ByteArray, iterations: Int, bits: Int): ByteArray {
        val spec = PBEKeySpec(password.toCharArray(), salt, iterations, bits)
        try {
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).encoded
        } finally {
            // Clears the spec's copy of the password characters, even when derivation throws.
            spec.clearPassword()
        }
    }
}
