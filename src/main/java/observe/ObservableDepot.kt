package observe

/** Holds a list of items together with the observer kept for them. */
open class ObservableDepot(val items: List<Any?>, val observer: Any?)
