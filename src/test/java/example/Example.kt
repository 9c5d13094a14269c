/*
 * Builds a small Android view tree under Robolectric and prints what several library helpers
 * return for it. A red clickable 100×50 view is added to a FrameLayout on an activity, then
 * measured, laid out and drawn at 1080×1920 before any capture is made.
 */
package example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import app.capture.ModuleProvider
import app.support2.PluginUtils
import app.util.BiometricHolder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import view.snapshot.FragmentTypeResolver
import view.snapshot.ViewExtractor
import view.snapshot.WireframeExtractor
import viewcapture.ViewSkeletonizer

// The README's example (mvn -B -q test -Dtest=Example): a few of the library's jobs and what they return.
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(activity)
        val button = View(activity).apply { background = ColorDrawable(Color.RED); isClickable = true }
        root.addView(button, 100, 50)
        activity.setContentView(root)
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        // The view is drawn once before capture, because the capture code relies on a view having
        // been drawn already.
        root.draw(Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)))

        // The button is placed at (10,20)-(110,70) inside a full-screen clip at scale 1.
        val node = ViewSkeletonizer().buildSkeleton(button, Rect(10, 20, 110, 70), Rect(0, 0, 1080, 1920), 1f, 1f,
            ViewExtractor(WireframeExtractor), FragmentTypeResolver(WireframeExtractor))
        println("wireframe of a red clickable view: type=${node.type} bounds=${node.bounds} skeletons=${node.skeletons}")
        println("view info: ${ModuleProvider.captureViewInfo(root, button)}")
        println("native library file for \"foo\": ${ModuleProvider.mapLibraryFileName("foo")}")
        println("rotation for 270 degrees: ${PluginUtils.degreesToRotation(270)}, tool type 2: ${PluginUtils.toToolTypeName(2)}")
        // The output shows the lock's text form, such as isLocked: true.
        println("a locked lock: ${BiometricHolder(true)}")
    }
}
