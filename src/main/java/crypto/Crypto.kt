/*
 * Exposes a factory that obtains engine instances, here Ciphers, by transformation name.
 */
package crypto

import app.util.BiometricHolder
import javax.crypto.Cipher
import security.EngineProvider

interface EngineFactory {
    fun getInstance(name: String): Any?
}

/**
 * In the lambda, a null provider falls back to the platform's default provider lookup.
 */
object Engines {
    /** Cipher engines, preferring the named providers. */
    @JvmField
    val DEFAULT: EngineFactory =
        BiometricHolder(EngineProvider { name, provider -> if (provider == null) Cipher.getInstance(name) else Cipher.getInstance(name, provider) })
}
