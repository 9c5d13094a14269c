/*
 * Declares a marker interface with no members of its own.
 */
package types

interface ApiType
