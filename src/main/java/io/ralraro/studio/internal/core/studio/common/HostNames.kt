/*
 * Names a bind-all or blank host by the host clients should use instead.
 */
package io.ralraro.studio.internal.core.studio.common

import io.ralraro.studio.internal.core.studio.process.hostOrDefault
import io.ralraro.studio.internal.core.studio.session.watch.NetworkDefaults

fun String.orDefault(): String = if (isBlank() || this == NetworkDefaults.BIND_ADDRESS) hostOrDefault("localhost") else this
