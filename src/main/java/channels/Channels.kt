package channels

import channel.ResultReply
import messaging.PigeonCodec
import messaging.PigeonMessenger
import tasks.TaskQueue

fun interface MessageApi {
    fun handle(id: Int, message: Any?, reply: ResultReply)
}

// Routes a message to its api together with the id of the channel it came in on.
open class ChannelHandler(private val setup: MessageApi, private val id: Int) {
    fun onMessage(message: Any?, reply: ResultReply) = setup.handle(id, message, reply)
}

// A named message channel on a messenger, with its codec and task queue.
class MessageChannel @JvmOverloads constructor(
    @JvmField val messenger: PigeonMessenger,
    @JvmField val name: String,
    @JvmField val codec: PigeonCodec,
    @JvmField val taskQueue: TaskQueue? = null,
    @JvmField val kind: Int = 0,
) {
    // Registers the handler under the channel name; null removes it.
    fun setMessageHandler(handler: ChannelHandler?) = messenger.setMessageHandler(name, handler, taskQueue)
}
