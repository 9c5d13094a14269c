/*
 * Carries one name string, fixed at construction and exposed as a Java field.
 */
package app.sessions.datastore

class DataStoreDelegate(@JvmField val name: String)
