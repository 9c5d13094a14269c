/*
 * Declares an empty interface, so any class can implement it without adding members.
 */
package replies

interface ApiReply
