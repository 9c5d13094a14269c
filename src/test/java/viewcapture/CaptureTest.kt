/*
 * Checks how views become wireframe nodes and skeleton rectangles. buildSkeleton takes a view, its
 * on-screen rect, a clip rect and x/y scales, and returns a node with fills, type, sensitivity and
 * transparency. Drawn custom views are replayed on a shared recording canvas, and capture counters
 * are kept in ViewCaptureState. WebView, tab-bar, map-fragment and Compose helpers are tested one
 * at a time, along with the builder that nests elements into frames. The sensitivity checker, the
 * ViewCaptureState counters, fragmentDetectors and overscrollElementClass are global, so each test
 * puts them back in @After or finally.
 */
package viewcapture

import android.animation.LayoutTransition
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.ContextThemeWrapper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.compose.ui.Modifier
import androidx.recyclerview.widget.RecyclerView
import capture.ViewCaptureState
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import rendering.OnAnimationStartListener
import view.snapshot.*
import wireframe.*

@RunWith(org.robolectric.RobolectricTestRunner::class)
class CaptureTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val red = 0xFFFF0000.toInt()
    private val screen = Rect(0, 0, 1080, 1920)

    // Every call passes scale 1 on both axes, and the same extractor and resolver built on
    // WireframeExtractor.
    private fun build(d: ViewSkeletonizer, v: View, r: Rect, clip: Rect = screen) =
        d.buildSkeleton(v, r, clip, 1f, 1f, ViewExtractor(WireframeExtractor), FragmentTypeResolver(WireframeExtractor))

    private fun redView() = View(ctx).apply { background = ColorDrawable(red).apply { setBounds(0, 0, 100, 50) } }

    // Builds the expected red-fill skeleton for each rect, in the order given.
    private fun fill(vararg r: Rect) = r.map { Skeleton(it, mapOf("fill" to red)) }

    // Restores the shared checker and counters so that counts such as totalViewCaptureCount start
    // from zero in each test.
    @After
    fun reset() {
        ViewSkeletonizer.sensitivityChecker = null
        ViewCaptureState.apply { privateFlagsUnavailable = false; totalViewCaptureCount = 0; skeletonCount = 0; drawTimeNanos = 0f }
    }

    @Test
    fun plainViewBecomesNodeFromItsBackground() {
        val v = redView()
        val node = build(ViewSkeletonizer(), v, Rect(10, 20, 110, 70))
        assertEquals(fill(Rect(10, 20, 110, 70)), node.skeletons)
        assertEquals(Rect(10, 20, 110, 70), node.bounds)
        assertEquals(listOf("View", "android.view.View"), listOf(node.name, node.typename))
        assertTrue(node.type == null && node.offset == null && node.foregroundSkeletons == null && !node.isTransparent)
        // Building twice from the same view gives the same id, so the id does not depend on the
        // node object.
        assertEquals(node.id, build(ViewSkeletonizer(), v, Rect(10, 20, 110, 70)).id)
        // The skeleton is the view rect cut to the clip: (10,20,110,70) ∩ (50,50,…) =
        // (50,50,110,70).
        assertEquals(fill(Rect(50, 50, 110, 70)), build(ViewSkeletonizer(), v, Rect(10, 20, 110, 70), Rect(50, 50, 1080, 1920)).skeletons)
        // A GradientDrawable with a solid color gives the same fill as a ColorDrawable.
        v.background = GradientDrawable().apply { setColor(red); setBounds(0, 0, 100, 50) }
        assertEquals(fill(Rect(10, 20, 110, 70)), build(ViewSkeletonizer(), v, Rect(10, 20, 110, 70)).skeletons)

        // Elevated (5 dp at density 1), clickable, sensitive; no background means transparent.
        v.elevation = 5f
        v.isClickable = true
        ViewSkeletonizer.sensitivityChecker = model.SensitivityChecker { true }
        val elevated = build(ViewSkeletonizer(), v, Rect(10, 20, 110, 70))
        // An elevation of 5 at scale 1 gives the skeleton effect 2.
        assertEquals(model.SkeletonEffect(2), (elevated.skeletons!![0] as Skeleton).effect)
        // Clickable makes the type BUTTON, and a checker that returns true marks the node
        // sensitive.
        assertTrue(elevated.type == WireframeViewType.BUTTON && elevated.isSensitive)
        assertTrue(build(ViewSkeletonizer(), View(ctx), Rect(0, 0, 1, 1)).isTransparent)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun otherViewsAreDrawnOnTheRecordingCanvasOnceDrawn() {
        val parent = FrameLayout(ctx)
        val paint = Paint().apply { color = red }
        val v = object : View(ctx) {
            override fun onDraw(canvas: Canvas) {
                canvas.drawRoundRect(RectF(10f, 10f, 30f, 30f), 4f, 4f, paint)
                canvas.drawCircle(40f, 20f, 5f, paint)
                canvas.drawText("Hi", 5f, 45f, paint)
            }
        }.apply { background = ColorDrawable(red) }
        parent.addView(v, 100, 50)
        parent.layoutTransition = LayoutTransition()
        parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY))
        parent.layout(0, 0, 100, 50)
        val at = Rect(100, 200, 200, 250)
        // The view has not been drawn yet, so no skeletons are recorded and nothing is counted.
        assertNull(build(ViewSkeletonizer(), v, at, Rect(0, 0, 160, 250)).skeletons)
        assertEquals(0, ViewCaptureState.totalViewCaptureCount)

        v.draw(Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)))
        // The second build comes after draw, so onDraw is replayed on the recording canvas.
        val node = build(ViewSkeletonizer(), v, at, Rect(0, 0, 160, 250))
        val text = Rect().also { paint.getTextBounds("Hi", 0, 2, it); it.offset(105, 245) }
        // Each item is shifted by the view origin (100,200): the background cut to the clip gives
        // (100,200,160,250), the round rect (110,210,130,230), the circle 40±5,20±5 gives
        // (135,215,145,225), and the text bounds are offset by origin plus baseline (5,45).
        assertEquals(fill(Rect(100, 200, 160, 250), Rect(110, 210, 130, 230), Rect(135, 215, 145, 225), text), node.skeletons)
        assertEquals(listOf(1, 4), listOf(ViewCaptureState.totalViewCaptureCount, ViewCaptureState.skeletonCount))
        // The shared canvas is cleared after each capture, so the next view starts empty.
        assertTrue(ViewCaptureState.drawTimeNanos > 0 && ViewSkeletonizer.sharedCanvas.recordedItems().isEmpty())
        assertEquals(true, v.getTag(com.nakedwines.nakedwinesusa.R.id.sl_tag_is_drawn))
        // Exactly one start listener is added to the parent's layout transition.
        assertEquals(1, parent.layoutTransition.transitionListeners.count { it is OnAnimationStartListener })

        // A draw that throws leaves neither its transform nor its items to the next view.
        val bad = object : View(ctx) { override fun draw(c: Canvas) { c.drawRect(0f, 0f, 5f, 5f, paint); error("draw") } }
        // Marked as drawn so that collectDrawnSkeletons really calls its throwing draw.
        bad.setTag(com.nakedwines.nakedwinesusa.R.id.sl_tag_is_drawn, true)
        bad.layout(0, 0, 10, 10)
        assertThrows(IllegalStateException::class.java) {
            ViewSkeletonizer.collectDrawnSkeletons(ViewSkeletonizer.sharedCanvas, bad, Rect(300, 300, 310, 310), screen, 1f, 1f, ArrayList())
        }
        // After the failed draw, the earlier view gives the same skeletons again, so no offset or
        // rect from the failed draw was kept.
        assertEquals(node.skeletons, build(ViewSkeletonizer(), v, at, Rect(0, 0, 160, 250)).skeletons)
    }

    @Test
    fun clipsAndTransformsSkeletons() {
        val list = ArrayList(fill(Rect(0, 0, 100, 100), Rect(300, 300, 400, 400)))
        list += Skeleton(Rect(20, 20, 80, 80), mapOf(), model.SkeletonEffect(2))
        // The first fill is cut to (50,50,100,100), and the second lies wholly outside and is
        // dropped.
        ViewSkeletonizer.clipSkeletons(list, Rect(0, 0, 200, 200), Rect(50, 50, 200, 200))
        // A skeleton with an effect is not cut: partly outside the clip, it becomes the clip.
        assertEquals(listOf(Rect(50, 50, 100, 100), Rect(50, 50, 200, 200)), list.map { it.rect })
        val s = fill(Rect(0, 0, 10, 10))[0]
        // Scaling comes before the offset: 10·2+5 = 25 and 10·3+7 = 37.
        ViewSkeletonizer.transformSkeleton(s, 5, 7, 2f, 3f)
        assertEquals(Rect(5, 7, 25, 37), s.rect)
    }

    @Test
    fun webViewProbesHiddenInputs() {
        val web = WebView(ctx)
        val d = WebViewDescriptor()
        assertEquals(WebView::class.java, d.viewClass)
        val off = build(d, web, Rect(100, 200, 300, 400))
        // With JavaScript off, no script runs, so there is no input list and no lock.
        assertTrue(off.type == WireframeViewType.WEB_VIEW && off.jsList == null && off.raceManager == null)

        web.settings.javaScriptEnabled = true
        val node = build(d, web, Rect(100, 200, 300, 400))
        // The lock stays locked until the evaluated script's callback comes back.
        assertEquals("Lock(isLocked: true)", node.raceManager.toString())
        assertTrue(shadowOf(web).lastEvaluatedJavascript.startsWith("var uniqueId"))
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("""[{"id":"a","rect":[10,20,30,40]}]""")
        // Each JSON rect is read as [x,y,width,height] relative to the view: x 10+100 = 110, y
        // 20+200 = 220, right 110+30 = 140, bottom 220+40 = 260.
        assertEquals(listOf(Rect(110, 220, 140, 260)), node.jsList)
        assertEquals("Lock(isLocked: false)", node.raceManager.toString())

        ViewSkeletonizer.sensitivityChecker = model.SensitivityChecker { true }
        // A sensitive WebView is not probed for inputs.
        assertNull(build(d, web, Rect(100, 200, 300, 400)).jsList)
    }

    @Test
    fun tabBarAddsOneSkeletonPerTabBackground() {
        val themed = ContextThemeWrapper(ctx, com.google.android.material.R.style.Theme_MaterialComponents_Light)
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(com.google.android.material.R.attr.tabBackground, "@android:color/black").build()
        val tabs = TabLayout(themed, attrs).apply {
            addTab(newTab().setText("a"))
            addTab(newTab().setText("b"))
            background = ColorDrawable(red)
            measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY))
            layout(0, 0, 100, 50)
            draw(Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)))
        }
        val node = build(TabBarDescriptor(), tabs, Rect(0, 0, 100, 50))
        assertEquals(WireframeViewType.TAP_BAR, node.type)
        val black = mapOf("fill" to Color.BLACK)
        // The bar background comes first, then one black rect for each 50-pixel-wide tab, in tab
        // order.
        assertEquals(fill(Rect(0, 0, 100, 50)) + Skeleton(Rect(0, 0, 50, 50), black) + Skeleton(Rect(50, 0, 100, 50), black), node.skeletons)
        // A view that is not a TabLayout gives only its background.
        assertEquals(fill(Rect(0, 0, 100, 50)), build(TabBarDescriptor(), redView(), Rect(0, 0, 100, 50)).skeletons)
    }

    @Test
    fun mapFragmentInHierarchyGivesMap() {
        // FrameLayout extends ViewGroup, so it matches the named class and resolves to MAP, while
        // String does not.
        val detector = MapFragmentDetector("android.view.ViewGroup")
        WireframeExtractor.fragmentDetectors.add(detector)
        try {
            val resolve = FragmentTypeResolver(WireframeExtractor)
            assertEquals(WireframeViewType.MAP, resolve(FrameLayout::class.java))
            assertNull(resolve(String::class.java))
        } finally {
            // fragmentDetectors is shared, so the detector is removed even when an assertion
            // fails.
            WireframeExtractor.fragmentDetectors.remove(detector)
        }
    }

    @Test
    fun untypedBridgesReachExtractorAndItemDecoration() {
        val group = FrameLayout(ctx)
        group.addView(redView(), 20, 20)
        group.layout(0, 0, 100, 100)
        group.getChildAt(0).layout(10, 10, 30, 30)
        val r = Rect(0, 0, 100, 100)
        val node = ViewExtractor(WireframeExtractor).extract(group, r, r, 1f, 1f)
        // The untyped bridge returns the same node as calling the extractor directly.
        assertEquals(WireframeExtractor.extract(group, r, r, 1f, 1f), node)
        // A child keeps its laid-out rect (10,10,30,30) inside the parent rect.
        assertEquals(Rect(10, 10, 30, 30), (node.subviews!![0] as WireframeView).bounds)
        // A null scale reaches code that needs a number and throws NullPointerException.
        assertThrows(NullPointerException::class.java) { ViewExtractor(WireframeExtractor).extract(group, r, r, null, 1f) }

        val calls = ArrayList<Any>()
        val deco = object : RecyclerView.ItemDecoration() {
            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) { calls.addAll(listOf("draw", c, parent, state)) }
            override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) { calls.add("over") }
        }
        val args = listOf(Canvas(), RecyclerView(ctx), RecyclerView.State())
        // Each adapter passes its canvas, parent and state straight to the decoration.
        assertEquals(Unit, OnDrawAdapter(deco, args[0], args[1], args[2]))
        assertEquals(Unit, OnDrawOverAdapter(deco, args[0], args[1], args[2]))
        assertEquals(listOf("draw") + args + "over", calls)
        // The arguments are cast by position, so a wrong order throws ClassCastException.
        assertThrows(ClassCastException::class.java) { OnDrawAdapter(args[0], deco, args[1], args[2]) }
    }

    // A modifier element with an overscrollEffect property, set as the overscroll element class
    // below.
    class Overscroll(val overscrollEffect: Any) : Modifier.Element

    @Test
    fun snapshotHelpersVisitCollectMapAndTrack() {
        val saved = ComposeDescriptor.overscrollElementClass
        ComposeDescriptor.overscrollElementClass = Overscroll::class.java
        try {
            val owner = ComposeDescriptor()
            val visit = OverscrollModifierVisitor(owner, ctx)
            // The visitor returns true for every element, so a visit always continues, and it
            // takes the effect only from elements of overscrollElementClass.
            assertTrue(visit(object : Modifier.Element {}) && owner.overscrollEffect == null)
            assertTrue(visit(Overscroll("effect")) && owner.overscrollEffect == "effect")
        } finally {
            ComposeDescriptor.overscrollElementClass = saved
        }

        val bounds = Rect()
        RectUnionCollector(0, bounds)(Skeleton(Rect(0, 0, 10, 10), mapOf()))
        RectUnionCollector(1, bounds)(Skeleton(Rect(0, 0, 50, 50), mapOf("fill" to 0x10FFFFFF)))
        assertEquals(Rect(0, 0, 10, 10), bounds)
        // Mode 1 skips the translucent white fill and unions the opaque black one. Mode 0 unions
        // everything.
        RectUnionCollector(1, bounds)(Skeleton(Rect(0, 0, 50, 50), mapOf("fill" to Color.BLACK)))
        assertEquals(Rect(0, 0, 50, 50), bounds)

        assertThrows(ClassCastException::class.java) { WireframeMapper("view") }

        val tracker = DirtyLayersTracker(listOf("a", "b"))
        tracker.markDirty()
        tracker.markDirty()
        assertTrue((tracker.observer as DirtyLayersObserver).isDirty)
        // Each markDirty call appends the full layer list again, so two calls give a,b,a,b.
        assertEquals(listOf("a", "b", "a", "b"), tracker.dirtyLayers)
        tracker.clearDirty()
        // clearDirty resets both the observer flag and the list.
        assertTrue(!(tracker.observer as DirtyLayersObserver).isDirty && tracker.dirtyLayers.isEmpty())
    }

    private fun node(name: String) =
        WireframeView(name, name, Rect(), null, null, false, null, 1f, null, null, ArrayList<Any?>(), null, false, false, null)

    @Test
    fun builderMakesRootFramesAndComposeRoot() {
        val b = WireframeBuilder()
        val (a, bb, c) = listOf(node("a"), node("b"), node("c"))
        b.elementStack.addAll(listOf(Element(a), Element(bb), Element(c)))
        // Closing pending elements nests each element into the one below it, so only the bottom
        // element becomes a frame.
        b.endPendingElements()
        assertEquals(listOf(a), b.getFrames().map { it.node })
        assertTrue(a.subviews == listOf(bb) && bb.subviews == listOf(c) && b.elementStack.isEmpty() && !b.elementOpen)

        b.reset()
        // Drawing with no element open starts a JetpackComposeElement root, and it stays open
        // afterwards.
        b.drawRect(0f, 0f, 10f, 10f, Paint().apply { color = red })
        b.drawRect(Rect(5, 5, 20, 20), Paint().apply { color = red })
        assertTrue(b.elementOpen)
        val root = b.getFrames().single().node
        assertEquals("JetpackComposeElement", root.name)
        // The root's bounds are the union of both drawn rects, (0,0,10,10) and (5,5,20,20).
        assertEquals(Rect(0, 0, 20, 20), root.bounds)
        assertEquals(fill(Rect(0, 0, 10, 10), Rect(5, 5, 20, 20)), root.skeletons)

        b.reset()
        b.drawRect(Rect(10, 10, 20, 20), Paint().apply { color = red })
        b.endPendingElements()
        val fresh = b.getFrames().single().node
        // reset clears the earlier root, so the new frame's bounds come only from the new rect.
        assertTrue(fresh.bounds == Rect(10, 10, 20, 20) && fresh.skeletons == fill(Rect(10, 10, 20, 20)))
    }
}
