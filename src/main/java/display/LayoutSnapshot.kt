/*
 * Declares an empty class with no state or members.
 */
package display

class LayoutSnapshot
