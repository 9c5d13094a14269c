/*
 * Declares an empty marker interface that types can implement.
 */
package config

interface ConfigEntry
