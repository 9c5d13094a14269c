package wireframe

import android.graphics.Bitmap

// One captured frame.
class FrameData(@JvmField val bitmap: Bitmap)
