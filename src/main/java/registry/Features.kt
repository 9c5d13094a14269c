/*
 * A global list of Feature objects; iteration sees a snapshot even while other threads modify the
 * list.
 */
package registry

import toggles.Feature
import java.util.concurrent.CopyOnWriteArrayList

object Features {
    @JvmField val all = CopyOnWriteArrayList<Feature>()
}
