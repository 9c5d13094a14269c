package connection

import java.security.cert.Certificate

class SecureConnection(@JvmField val session: Session?)

// The peer's certificate chain of an established session.
class Session(private val peerCertificates: List<Certificate>) {
    fun certificates(): List<Certificate> = peerCertificates
}
