/*
 * A nested capture model: a Wireframe holds screens, each screen holds windows, and each window
 * holds overlays and wireframe nodes.
 */
package model

import android.graphics.Rect
import recording.ColorValue
import wireframe.WireframeView

data class Overlay(val kind: Int, val fill: ColorValue, val radius: Int, val rect: Rect, val border: Any?, val effect: Any?, val fullyOpaque: Boolean)

/**
 * Overlays and title are nullable, while nodes is non-null.
 */
data class WindowNode(val name: String, val bounds: Rect, val overlays: List<Overlay>?, val nodes: List<WireframeView>, val title: String?)

data class Screen(val id: String, val timestamp: Long, val rect: Rect, val rotation: Int, val version: Int, val windows: List<WindowNode>)

data class Wireframe(val screens: List<Screen>)
