/*
 * Immutable four-field settings record; as a data class it compares by value and supports copy().
 */
package net.cyviro.ems1669.emsradar

data class AppSettings(
    val time_user_GET: Int,
    val distance_user_GET: Int,
    val version: Int,
    val is_enabled: Boolean
)
