/*
 * A three-part version number whose equality compares all three fields.
 */
package version

data class Version(val major: Int, val minor: Int, val patch: Int)
