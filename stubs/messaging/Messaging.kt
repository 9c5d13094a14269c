// Stand-in for the Flutter engine's binary messenger and message codec (not served by a registry).
package messaging

import channel.ResultReply
import channels.ChannelHandler
import tasks.TaskQueue

// In-process messenger: a message sent on a channel name goes to the handler registered under it.
open class PigeonMessenger {
    private val handlers = HashMap<String, ChannelHandler>()

    fun makeTaskQueue() = TaskQueue()

    fun setMessageHandler(channel: String, handler: ChannelHandler?, queue: TaskQueue?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    // Without a handler the reply gets null, as the engine does.
    fun send(channel: String, message: Any?, reply: ResultReply) {
        handlers[channel]?.onMessage(message, reply) ?: reply.send(null)
    }
}

// Messages stay objects in process, so no encoding takes place.
open class PigeonCodec
