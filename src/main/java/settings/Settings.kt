/*
 * Declares an empty interface with no members.
 */
package settings

interface Settings
