/*
 * Stand-in for the maker's io.ralraro.test, which can't be had: an API by method and path, and
 * the log of the HTTP exchanges of a test run.
 */
package io.ralraro.test

import java.util.Collections

data class API(val method: String, val path: String)

object TestInteractionsLog {
    val testHttpLogMessages: MutableList<String> = Collections.synchronizedList(mutableListOf())
}
