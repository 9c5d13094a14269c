/*
 * Declares an empty interface that classes such as PlayerCallbacks implement as a marker type.
 */
package render

interface RenderListener
