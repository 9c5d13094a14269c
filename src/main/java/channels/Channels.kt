package channels

import channel.ResultReply

fun interface MessageApi {
    fun handle(id: Int, message: Any?, reply: ResultReply)
}

// Routes a message to its api together with the id of the channel it came in on.
open class ChannelHandler(private val setup: MessageApi, private val id: Int) {
    fun onMessage(message: Any?, reply: ResultReply) = setup.handle(id, message, reply)
}
