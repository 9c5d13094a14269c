/*
 * Pairs an ErrorThrower with a mutable IOException slot that starts as null.
 */
package source

import java.io.IOException
import loading.ErrorThrower

class ChunkStream(@JvmField val loader: ErrorThrower) {
    @JvmField
    var fatalError: IOException? = null
}
