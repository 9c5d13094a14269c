package common

/** A value read through the field or through getValue(). */
class ValueHolder(@JvmField var value: Any?) {
    fun getValue(): Any? = value
}
