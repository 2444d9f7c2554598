/*
 * Reads studio configuration on demand: each getter re-reads its setting on every access. A
 * setting comes from a studio-prefixed system property first and falls back to the matching
 * environment variable. Defaults or validation are then applied per setting.
 */
package io.ralraro.studio.internal.config

import io.ralraro.studio.internal.core.studio.util.ResolveStrategy

object StudioSettings {
    private const val DEFAULT_PRODUCT_NAME = "studio"

    val baseUrl: String? get() = readSetting("base.url")

    val productName: String get() = readSetting("product.name") ?: DEFAULT_PRODUCT_NAME

    val maxSessionAge: Long? get() = readSetting("max.session.age")?.toLongOrNull()

    val portRange: String? get() = readSetting("port.range")

    val templateDir: String? get() = readSetting("template.dir")

    /**
     * Only the exact value hosted selects hosted mode; any other value, including an unset one,
     * means local.
     */
    val runningMode: ResolveStrategy get() = if(readSettingOrDefault("running.mode", "local") == "hosted") ResolveStrategy.hosted else ResolveStrategy.local

    /**
     * A non-numeric value such as abc falls back to 100 instead of failing.
     */
    val maxTestCount: Int get() = readSettingOrDefault("max.test.count", "100").toIntOrNull() ?: 100

    /**
     * The suffix check ignores case, so 10mb passes while 10GB throws; an unset value yields null.
     */
    val maxUploadSize: String? get() {
        return readSetting("max.upload.size")?.also {
            if (!it.uppercase().endsWith("KB") && !it.uppercase().endsWith("MB")) {
                throw Exception("Invalid max.upload.size format ($it). Use KB or MB suffix.")
            }
        }
    }

    val maxProcessIdleTime: Int? get() = readSetting("max.process.idle.time")?.toIntOrNull()

    val organisationId: String? get() = readSetting("organisation.id")

    val insightsServerUrl: String? get() = readSetting("insights.server.url")

    val googleTokenServerUrl: String get() = readSettingOrDefault("google.token.server.url", "https://oauth2.googleapis.com/token")

    val examplesServerBaseUrl: String get() = readSettingOrDefault("examples.server.base.url", "http://localhost:9001")

    /**
     * Throws when the property is read, not at startup, if the variable is absent.
     */
    val googleAuthClientId: String get() =
        System.getenv("STUDIO_GOOGLE_AUTH_CLIENT_ID") ?: throw Exception("Authentication failed")

    val googleAuthClientSecret: String get() =
        System.getenv("STUDIO_GOOGLE_AUTH_CLIENT_SECRET") ?: throw Exception("Authentication failed")

    /**
     * Key max.test.count maps to the property studio.max.test.count, and otherwise to the
     * environment variable STUDIO_MAX_TEST_COUNT.
     */
    private fun readSetting(key: String): String? {
        val propertyKey = "studio.$key"
        val envSettingKey = propertyKey.uppercase().replace(".", "_")
        return System.getProperty(propertyKey) ?: System.getenv(envSettingKey)
    }

    private fun readSettingOrDefault(key: String, default: String): String {
        return readSetting(key) ?: default
    }

    /**
     * Lists only system properties, so settings supplied through environment variables do not
     * appear here.
     */
    fun describeSystemProperties(): String {
        val studioProperties = System.getProperties().entries
            .filter { it.key.toString().startsWith("studio.") }
            .joinToString(separator = System.lineSeparator()) { "${it.key}=${it.value}" }

        return """
            System Properties received by Ralraro Studio:

            $studioProperties
        """.trimIndent()
    }
}
