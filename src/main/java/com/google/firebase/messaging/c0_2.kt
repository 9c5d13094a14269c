package com.google.firebase.messaging

import channels.ChannelHandler
import messaging.PigeonMessenger
import tasks.TaskQueue

// A message channel (messenger b, name c, codec d, task queue e); ModuleProvider also uses b..e as
// its capture-cycle slots.
class c0_2 @JvmOverloads constructor(
    @JvmField var b: Any? = null,
    @JvmField var c: Any? = null,
    @JvmField var d: Any? = null,
    @JvmField var e: Any? = null,
    @JvmField var kind: Int = 0,
) {
    // Registers the handler under the channel name; null removes it.
    fun W(handler: ChannelHandler?) = (b as PigeonMessenger).setMessageHandler(c as String, handler, e as TaskQueue?)
}
