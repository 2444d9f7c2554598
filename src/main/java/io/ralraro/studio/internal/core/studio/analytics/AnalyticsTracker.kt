/*
 * Counts analytics events in memory and periodically posts per-label usage totals to the insights
 * server named in the studio license. track turns each event into a queued InsightsEvent tagged
 * with product and user labels. A background coroutine starts when the companion object
 * initializes. It drains the shared queue every 15 seconds, groups events by label list and then
 * by event name, and sends one POST per label group. Callers only enqueue, so tracking does not
 * wait on the network, and stopPublishing cancels the loop and waits for its last flush.
 */
package io.ralraro.studio.internal.core.studio.analytics

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.apache.Apache
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ralraro.core.log.logger
import io.ralraro.studio.internal.config.StudioSettings
import io.ralraro.studio.internal.core.studio.license.StudioLicense
import io.ralraro.studio.internal.core.studio.dto.UsageDto
import io.ralraro.studio.internal.core.studio.dto.UsageRecord
import io.ralraro.studio.internal.core.studio.session.SessionDefaults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.time.Duration.Companion.seconds

class AnalyticsTracker {
    fun track(
        event: AnalyticsEvent,
        user: String,
    ) {
        try {
            val productName = StudioSettings.productName
            // User " alice " becomes "alice"; blank entries and the local user id are
            // dropped, so a local user leaves only the product name.
            val labels = listOf(productName, user.trim())
                .filter { it.isNotBlank() && it != SessionDefaults.localUserId }
            eventQueue
                .add(
                    Publisher.InsightsEvent(
                        labels = labels,
                        event = event,
                    ),
                )

            val userInfo = if (user.isNotBlank()) " for user $user" else ""
            logger.log("Analytics event tracked: $event with labels: $labels$userInfo")
        } catch (e: Exception) {
            println("Failed to track analytics event: ${e.message}")
        }
    }

    companion object Publisher {
        /**
         * Read once when the companion initializes; a license without an organisation ID makes
         * that initialization throw before the queue exists.
         */
        private val organisationId =
            StudioLicense.licenseData().organisationId
                ?: throw IllegalStateException("Organisation ID is not available in license data")
        private val insightsUrl =
            StudioLicense.licenseData().insightsServerURL + "/api/orgs/$organisationId/consume"
        /**
         * Shared between track, which adds from any thread, and the publishing coroutine, the only
         * remover in this code.
         */
        private val eventQueue = ConcurrentLinkedQueue<InsightsEvent>()

        // Publishes queued events every 15 seconds; on cancellation flushes what is left once more
        private val publishingJob =
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    while (true) {
                        publishAccumulatedEvents()
                        delay(15.seconds)
                    }
                } catch (e: CancellationException) {
                    logger.log("Stopping the analytics publishing job")
                    try {
                        withContext(NonCancellable) { publishAccumulatedEvents() }
                    } catch (error: Throwable) {
                        logger.log(error, "Error while publishing remaining accumulated events before shutting down: ${error.message}")
                    }
                }
            }

        private suspend fun publishAccumulatedEvents() {
            val events = drainQueue()
            // Label lists compare by content, so events with the same product and user fall into
            // one group. For example, two mock events and one test run labelled [P, alice] become
            // one POST with mock_requests_served=2 and tests_run=1. An empty queue sends nothing.
            val eventByLabels = events.groupBy { it.labels }

            eventByLabels.forEach { (labels, events) ->
                val eventByName = events.groupBy { it.eventName }
                val usages = eventByName.map { (eventName, events) -> eventName to events.size }
                try {
                    sendUsage(labels, usages)
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    // Kept for the next cycle, so a failed post neither ends the loop nor loses them
                    eventQueue.addAll(events)
                    logger.log(error, "Error while publishing accumulated events: ${error.message}")
                }
            }
        }

        private fun drainQueue(): List<InsightsEvent> {
            val eventsToPublish = mutableListOf<InsightsEvent>()
            // The size is read once before removing. Events added during draining wait for the
            // next cycle, and because this is the only consumer, remove() never meets an empty
            // queue.
            repeat(eventQueue.size) {
                eventsToPublish.add(eventQueue.remove())
            }
            return eventsToPublish
        }

        fun stopPublishing() {
            // Cancellation lands in the job's CancellationException branch, which attempts one
            // last flush; joining waits for that post, so a caller on the way out does not lose it.
            runBlocking { publishingJob.cancelAndJoin() }
        }

        private fun configureJson(builder: JsonBuilder) {
            // These settings apply to the JSON converter the client uses for request and response
            // bodies.
            builder.ignoreUnknownKeys = true
            builder.isLenient = true
        }

        private fun configureContentNegotiation(config: ContentNegotiation.Config) {
            config.json(
                Json {
                    configureJson(this)
                },
            )
        }

        private fun configureClient(config: HttpClientConfig<*>) {
            config.install(ContentNegotiation) {
                configureContentNegotiation(this)
            }
        }

        private suspend fun sendUsage(
            labels: List<String>,
            usages: List<Pair<String, Int>>,
        ) {
            val usageDto =
                UsageDto(
                    labels = labels,
                    usages =
                        usages.map { (eventName, count) ->
                            UsageRecord(
                                eventName = eventName,
                                count = count,
                            )
                        },
                )

            // Each send builds a fresh client, and use closes it once the response returns.
            val client = HttpClient(Apache) { configureClient(this) }
            val statement =
                client.use {
                    val httpStatement =
                        HttpRequestBuilder()
                            .apply {
                                url(insightsUrl)
                                contentType(ContentType.Application.Json)
                                setBody(usageDto)
                                method = HttpMethod.Post
                            }.let {
                                HttpStatement(it, client)
                            }

                    httpStatement.execute()
                }
            println("Analytics event sent successfully. Status: ${statement.status}")
        }

        private data class InsightsEvent(
            val labels: List<String>,
            val event: AnalyticsEvent,
        ) {
            /**
             * The when has no else branch, so every AnalyticsEvent subtype needs a branch here to
             * compile; this name is the key counts are grouped under.
             */
            val eventName: String
                get() =
                    when (event) {
                        is MockServedEvent -> "mock_requests_served"
                        is TestExecutedEvent -> "tests_run"
                    }
        }
    }
}
