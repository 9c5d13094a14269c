/*
 * Sets up the video player channel: a shared Pigeon codec, a single-method handler and a reply
 * channel tied to an index.
 */
package videoplayer

import channels.ChannelHandler
import channels.MessageApi
import messaging.PigeonCodec

object VideoPlayerCodec : PigeonCodec()

fun interface VideoPlayerHandler : MessageApi

class VideoPlayerReply(api: VideoPlayerHandler, index: Int) : ChannelHandler(api, index)
