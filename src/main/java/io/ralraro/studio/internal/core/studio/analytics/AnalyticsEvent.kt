/*
 * The events that usage analytics count.
 */
package io.ralraro.studio.internal.core.studio.analytics

sealed interface AnalyticsEvent
