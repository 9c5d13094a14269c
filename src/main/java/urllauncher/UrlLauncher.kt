/*
 * Sets up the URL launcher channel: a shared Pigeon codec, a single-method handler and a reply
 * channel tied to an index.
 */
package urllauncher

import channels.ChannelHandler
import channels.MessageApi
import messaging.PigeonCodec

object UrlLauncherCodec : PigeonCodec()

fun interface UrlLauncherHandler : MessageApi

class UrlLauncherReply(api: UrlLauncherHandler, index: Int) : ChannelHandler(api, index)
