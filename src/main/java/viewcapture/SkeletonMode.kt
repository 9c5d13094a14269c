/*
 * Levels of detail for turning a view into skeletons: none, basic drawables, or a full draw.
 */
package viewcapture

enum class SkeletonMode { NONE, BASIC_DRAWABLES, DRAW }
