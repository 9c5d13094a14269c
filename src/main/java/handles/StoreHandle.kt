/*
 * Holds one StoreSource in a field visible to Java callers.
 */
package handles

import app.datastore.StoreSource

class StoreHandle(@JvmField val source: StoreSource)
