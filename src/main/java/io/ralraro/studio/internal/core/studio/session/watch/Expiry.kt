/*
 * Tells whether a timeout has elapsed since a given time.
 */
package io.ralraro.studio.internal.core.studio.session.watch

import java.util.Date

fun isExpired(date: Date, timeoutSeconds: Long): Boolean {
    val now = Date().time
    val timeoutMillis = date.time + (timeoutSeconds * 1000)
    // Strictly later: created at 1000 ms with 5 s is expired only after 6000.
    return timeoutMillis < now
}
