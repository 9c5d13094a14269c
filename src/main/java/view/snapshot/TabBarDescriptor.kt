/*
 * Describes Material TabLayout views, looked up by class name: after the group's own shadow
 * skeletons it adds one skeleton per tab background and reports the view as a tab bar.
 */
package view.snapshot

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import com.google.android.material.tabs.TabLayout
import rendering.DrawableSkeletons
import reflection.ClassLookup
import utils.ViewUtils
import wireframe.Skeleton
import wireframe.WireframeViewType

class TabBarDescriptor() : GroupDescriptor() {

    override val viewClass: Class<*> = ClassLookup.find("com.google.android.material.tabs.TabLayout")

    override fun addShadowSkeletons(view: View, skeletons: ArrayList<Skeleton>) {
        super.addShadowSkeletons(view, skeletons)
        if (view !is TabLayout) return
        try {
            // Takes the first child as the group holding the tabs; a child that is not a ViewGroup
            // fails the cast, and any exception in the loop only prints a stack trace.
            val viewGroup = view.getChildAt(0)
            ViewUtils.children(viewGroup as ViewGroup).forEach {
                if (it is TabLayout.TabView) {
                    // A tab without a baseBackgroundDrawable, or whose drawable maps to no
                    // skeleton, is skipped and the loop moves on.
                    val background = ViewUtils.readField("baseBackgroundDrawable", it) as Drawable? ?: return@forEach
                    val skeleton = DrawableSkeletons.mapToSkeleton(background, null) ?: return@forEach
                    ViewUtils.addIfNotNull(skeleton, skeletons)
                }
            }
        } catch (throwable: Exception) {
            throwable.printStackTrace()
        }
    }

    override fun handleSemantics(view: View): WireframeViewType {
        return WireframeViewType.TAP_BAR
    }
}
