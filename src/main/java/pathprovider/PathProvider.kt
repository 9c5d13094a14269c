/*
 * Declares a codec object, a handler interface and a ChannelHandler subclass that takes a handler
 * and an index.
 */
package pathprovider

import channels.ChannelHandler
import channels.MessageApi
import messaging.PigeonCodec

object PathProviderCodec : PigeonCodec()

fun interface PathProviderHandler : MessageApi

class PathProviderReply(api: PathProviderHandler, index: Int) : ChannelHandler(api, index)
