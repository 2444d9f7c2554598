/*
 * The organisation id and insights server URL that usage analytics report to, read from settings.
 */
package io.ralraro.studio.internal.core.studio.license

import io.ralraro.studio.internal.config.StudioSettings

object StudioLicense {
    data class LicenseData(val organisationId: String?, val insightsServerURL: String?)

    fun licenseData() = LicenseData(StudioSettings.organisationId, StudioSettings.insightsServerUrl)
}
