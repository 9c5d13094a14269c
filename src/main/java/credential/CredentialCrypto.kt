/*
 * Builds a cipher that is ready to encrypt, using an AES key generated in the Android keystore in
 * CBC mode with PKCS7 padding.
 */
package credential

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

object CredentialCrypto {
    /** A cipher bound to an Android keystore key, or null when the keystore refuses. */
    @JvmStatic
    fun createCryptoObject(): Any? = try {
        // The keystore must be loaded before any key can be read from it.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val spec = KeyGenParameterSpec.Builder("androidxBiometric", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
            .build()
        // Generates the key under the fixed alias, which the next line reads back by that alias.
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").apply { init(spec) }.generateKey()
        Cipher.getInstance("AES/CBC/PKCS7Padding").apply { init(Cipher.ENCRYPT_MODE, keyStore.getKey("androidxBiometric", null) as SecretKey) }
    } catch (e: Exception) {
        // Any failure, from a missing provider to key generation, yields null.
        null
    }
}
