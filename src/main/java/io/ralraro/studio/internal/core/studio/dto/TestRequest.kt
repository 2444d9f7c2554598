/*
 * Converts a serializable test request into flag name and value pairs: base URL, canonical spec
 * path, an optional generative switch and a filter expression combining selections and exclusions.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.studio.internal.core.studio.process.replaceTemplatesWithWildcard
import kotlinx.serialization.Serializable
import java.io.File

@Serializable
data class TestRequest(
    val path: String,
    val testBaseUrl: String,
    val generative: Boolean,
    val selections: List<TestDataRequest>,
    val exclusions: List<String>,
) {
    fun toFlags(): List<Pair<String, String>> {
        val include = selections.joinToString(" || ") { it.toIncludeFilter() }
        val exclude = exclusions.joinToString(" && ") {
            "PATH!='${it.replaceTemplatesWithWildcard()}'"
        }
        // Blank parts are dropped and each part is bracketed, so the exclusions apply to every
        // selection; one exclusion alone yields just its (PATH!=) clause, and with neither part no
        // filter flag is added.
        val filter = listOf(include, exclude).filter { it.isNotEmpty() }.joinToString(" && ") { "($it)" }
        return buildList {
            add("testBaseURL" to testBaseUrl)
            add("contractPaths" to File(path).canonicalPath)
            if (generative) add("RALRARO_GENERATIVE_TESTS" to "true")
            if (filter.isNotEmpty()) add("filter" to filter)
        }
    }
}
