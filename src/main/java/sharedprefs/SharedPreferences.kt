/*
 * Declares a handler interface and a ChannelHandler subclass that takes a handler and an index.
 */
package sharedprefs

import channels.ChannelHandler
import channels.MessageApi

fun interface SharedPreferencesHandler : MessageApi

class SharedPreferencesReply(api: SharedPreferencesHandler, index: Int) : ChannelHandler(api, index)
