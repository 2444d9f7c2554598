/*
 * Wraps one test execution result so it can be sent as an analytics event.
 */
package io.ralraro.studio.internal.core.studio.analytics

import io.ralraro.test.reports.TestExecutionResult

data class TestExecutedEvent(val testResult: TestExecutionResult): AnalyticsEvent
