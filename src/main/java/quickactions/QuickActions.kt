/*
 * Declares a codec object, a handler interface and a ChannelHandler subclass that takes a handler
 * and an index.
 */
package quickactions

import channels.ChannelHandler
import channels.MessageApi
import messaging.PigeonCodec

object QuickActionsCodec : PigeonCodec()

fun interface QuickActionsHandler : MessageApi

class QuickActionsReply(api: QuickActionsHandler, index: Int) : ChannelHandler(api, index)
