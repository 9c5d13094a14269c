/*
 * Reads a font object's numeric weight and whether it is italic.
 */
package typeface

interface FontStyleReader {
    fun getWeight(font: Any?): Int

    fun isItalic(font: Any?): Boolean
}
