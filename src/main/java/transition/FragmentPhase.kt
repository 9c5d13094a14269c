/*
 * Fragment transition phases; the end phase is the only one defined.
 */
package transition

enum class FragmentPhase { END }
