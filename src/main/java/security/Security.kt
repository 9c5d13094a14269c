package security

import java.security.Provider

/** Creates an engine by algorithm [name], from [provider] when one is given. */
fun interface EngineProvider {
    fun create(name: String, provider: Provider?): Any?
}
