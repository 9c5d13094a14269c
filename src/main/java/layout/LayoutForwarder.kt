/*
 * Holds a ValueConsumer in a field that Java callers read directly.
 */
package layout

import callback.ValueConsumer

class LayoutForwarder(@JvmField val consumer: ValueConsumer)
