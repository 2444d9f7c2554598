/*
 * Supplies picocli's version text as one line per module, combining the studio, core, async and
 * OpenAPI build descriptions.
 */
package io.ralraro.studio.application

import io.ralraro.studio.VersionInfo
import io.ralraro.ralraro.executable.VersionInfo as CoreVersionInfo
import io.ralraro.async.ralraro.async.core.VersionInfo as AsyncVersionInfo
import io.ralraro.openapi.VersionInfo as OpenApiVersionInfo

import picocli.CommandLine

class StudioVersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> {
        // Lines print in this order, so the first reads ralraro studio v1.3.0.
        return arrayOf(
            "ralraro studio ${VersionInfo.describe()}",
            "ralraro core ${CoreVersionInfo.describe()}",
            "ralraro async ${AsyncVersionInfo.describe()}",
            "ralraro openapi ${OpenApiVersionInfo.describe()}",
        )
    }
}
