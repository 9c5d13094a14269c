/*
 * A feature toggle whose enabled flag is volatile, so writes are visible across threads.
 */
package toggles

class Feature(@Volatile @JvmField var enabled: Boolean)
