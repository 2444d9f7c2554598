package io.ralraro.studio.internal.core.studio.session.watch

object NetworkDefaults {
    const val BIND_ADDRESS: String = "0.0.0.0"
}
