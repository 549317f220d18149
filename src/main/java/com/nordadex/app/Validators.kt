/*
 * Checks rider names, group names and server addresses, returning false instead of throwing on bad
 * input.
 */
package com.nordadex.app

object Validators {
    private val NAME = Regex("^[A-Za-z0-9_-]{1,8}$")
    private val GROUP = Regex("^[A-Za-z0-9_-]{1,30}$")
    // Words that cannot be used as group names.
    private val RESERVED = setOf("apk", "health", "update", "riders")

    fun isValidName(s: String) = NAME.matches(s)

    fun isValidGroup(s: String): Boolean {
        if (!GROUP.matches(s)) return false
        // Case-insensitive, so "Riders" matches the pattern yet is rejected.
        return s.lowercase() !in RESERVED
    }

    fun isValidServer(s: String): Boolean {
        if (s.isBlank()) return false
        return (s.startsWith("http://") || s.startsWith("https://"))
    }
}
