// Stand-in for a Flutter platform-channel reply (the Flutter engine is not served by a registry).
package channel

interface ResultReply {
    fun send(reply: Any?)
}
