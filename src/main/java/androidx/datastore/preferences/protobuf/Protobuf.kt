/*
 * Holds a single integer value, fixed when the object is constructed.
 */
package androidx.datastore.preferences.protobuf

class h_2(val value: Int)
