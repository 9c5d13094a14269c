/*
 * Describes WebView for wireframe capture, reporting it as a web view drawn with basic drawables.
 * When the base skeleton is not sensitive and JavaScript is enabled, it runs a script in the page
 * that lists input elements to hide. Before the script answers, the skeleton gets an empty list
 * and a locked holder, and the same list, the descriptor, the skeleton cell and the holder go to
 * the result callback.
 */
package view.snapshot

import android.content.res.Resources
import android.graphics.Rect
import android.view.View
import android.webkit.WebView
import app.util.BiometricHolder
import kotlin.jvm.internal.Ref
import viewcapture.SkeletonMode
import viewcapture.ViewSkeletonizer
import wireframe.WireframeView
import wireframe.WireframeViewType

class WebViewDescriptor : ViewSkeletonizer() {

    /**
     * Display density from system resources, read once when the descriptor is created.
     */
    val density = Resources.getSystem().displayMetrics.density

    override val viewClass: Class<*> = WebView::class.java

    override fun handleSemantics(view: View): WireframeViewType {
        return WireframeViewType.WEB_VIEW
    }

    override fun buildSkeleton(
        view: View,
        childAbsRect: Rect,
        childExpandedRect: Rect,
        snapshotRootXScale: Float,
        snapshotRootYScale: Float,
        viewExtractor: ViewExtractor,
        fragmentTypeResolver: FragmentTypeResolver,
    ): WireframeView {
        // A mutable cell holds the skeleton so the callback receives a reference it can read
        // rather than a fixed value; evaluateJavascript answers later, after this method has
        // returned whatever the cell holds now.
        val skeletonRef = Ref.ObjectRef<WireframeView>()
        val skeleton = super.buildSkeleton(
            view,
            childAbsRect,
            childExpandedRect,
            snapshotRootXScale,
            snapshotRootYScale,
            viewExtractor,
            fragmentTypeResolver
        )
        skeletonRef.element = skeleton
        // Sensitive views and pages without JavaScript skip the script and keep the base skeleton
        // unchanged.
        if (!skeleton.isSensitive && view is WebView && view.settings.javaScriptEnabled) {
            val rectsToOverlay: MutableList<Any?> = mutableListOf()
            val raceManager = BiometricHolder(locked = true)
            skeletonRef.element = skeletonRef.element.copy(jsList = rectsToOverlay, raceManager = raceManager)
            view.evaluateJavascript(
                JS_DETECTOR_SCRIPT,
                HiddenRectsCallback(rectsToOverlay, this, skeletonRef, raceManager)
            )
        }
        return skeletonRef.element
    }

    override fun classifyView(view: View): SkeletonMode {
        return SkeletonMode.BASIC_DRAWABLES
    }

    /**
     * The script gives each selected element an id, making prefix plus a counter when none exists
     * and probing until the id is unused, and evaluates to an array of {id, rect: [left, top,
     * width, height]} from getBoundingClientRect. It selects inputs other than button and submit
     * types that are not inside an element with the show class, plus every element with the hide
     * class.
     */
    companion object {
        // language=JavaScript
        private val JS_DETECTOR_SCRIPT: String = """
            var uniqueId = function (elem, prefix = '__smartlook_') {
              var id = elem.getAttribute('id');
              if (id) return id;
              var c = 0;
              do {
                id = prefix + c++;
              } while (document.getElementById(id) !== null);
              elem.setAttribute('id', id);
              return id;
            };
            
            var getHiddenRects = function () {
              var rectanglesToOverlay = [];
              var elementsToHide = Array.apply(null, document.querySelectorAll('input:not([type=\"button\"]):not([type=\"submit\"]):not(.smartlook-show)'));
              elementsToHide = elementsToHide.filter(function (elem) {return elem.closest('.smartlook-show') == null});
              elementsToHide = elementsToHide.concat(Array.apply(null,document.querySelectorAll('.smartlook-hide')));
              try {
                [].forEach.call(elementsToHide, function (elem, index) {
                  var rect = elem.getBoundingClientRect();
                  var id = uniqueId(elem);
                  rectanglesToOverlay.push({
                    id: id,
                    rect: [rect.left, rect.top, rect.width, rect.height],
                  });
                });
              } catch (e) {
                console.log(e);
              }
              return rectanglesToOverlay;
            };
            
            var rectanglesToOverlay = getHiddenRects();
            rectanglesToOverlay;
        """.trimIndent()
    }
}
