/*
 * Declares a codec object, a handler interface and a ChannelHandler subclass that takes a handler
 * and an index.
 */
package localauth

import channels.ChannelHandler
import channels.MessageApi
import messaging.PigeonCodec

object LocalAuthCodec : PigeonCodec()

fun interface LocalAuthHandler : MessageApi

class LocalAuthReply(api: LocalAuthHandler, index: Int) : ChannelHandler(api, index)
