/*
 * Wraps a served-mock MockEvent as an analytics event counted under mock_requests_served.
 */
package io.ralraro.studio.internal.core.studio.analytics

import io.ralraro.stub.listener.MockEvent

data class MockServedEvent(
    val mockEvent: MockEvent,
) : AnalyticsEvent
