/*
 * A callback for list batches; the static helper just forwards each batch to it.
 */
package batch

fun interface BatchHandler {
    fun onBatch(batch: List<*>)

    companion object {
        @JvmStatic
        fun handle(handler: BatchHandler, batch: List<*>) = handler.onBatch(batch)
    }
}
