package rules

import android.view.View
import java.lang.ref.WeakReference

/** Says whether a view is left out of the capture; of several rules for one view the highest priority wins. */
class CaptureRule(view: View, @JvmField val priority: Int, @JvmField val ignore: Boolean) {
    @JvmField val view = WeakReference(view)
}

/** Orders capture rules by priority, highest first. */
class PriorityComparator(private val id: Int) : Comparator<CaptureRule> {
    override fun compare(a: CaptureRule, b: CaptureRule) = b.priority.compareTo(a.priority)
}
