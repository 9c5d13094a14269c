package wireframe

import android.graphics.Rect
import android.view.View
import app.capture.ModuleProvider
import rules.CaptureRule
import util.ObservableList
import view.snapshot.WireframeExtractor

object ViewScanner {
    /** Set when a rule was added, so the next scan prunes and re-sorts [rules]. */
    @JvmField var rulesDirty = false
    @Suppress("UNCHECKED_CAST")
    @JvmField val rules = ObservableList(ArrayList(), ModuleProvider()) as MutableList<CaptureRule>
    @JvmField val location = IntArray(2)

    @JvmStatic
    fun isIgnored(v: View): Boolean = rules.firstOrNull { it.view.get() === v }?.ignore ?: false

    @JvmStatic
    fun scan(v: View, rect: Rect, clip: Rect, sx: Float, sy: Float): WireframeView = WireframeExtractor.extract(v, rect, clip, sx, sy)
}

object RuleFilters {
    /** A rule whose view is gone. */
    @JvmField val STALE: (CaptureRule) -> Boolean = { it.view.get() == null }
}
