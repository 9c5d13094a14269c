package androidx.recyclerview.widget

import rules.CaptureRule

/** Orders capture rules by priority, highest first. */
class l_2(private val id: Int) : Comparator<CaptureRule> {
    override fun compare(a: CaptureRule, b: CaptureRule) = b.priority.compareTo(a.priority)
}
