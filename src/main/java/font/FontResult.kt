/*
 * A value pair of a font weight and whether the font is italic.
 */
package font

data class FontResult(val weight: Int, val italic: Boolean)
