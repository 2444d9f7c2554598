/*
 * Counts the JUnit tests that finish and keeps the message of a failed test, so both can be read
 * once a launcher run is over. Finished containers return early, so only actual tests add to the
 * count.
 */
package io.ralraro.studio.internal.core.studio.testing

import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.TestIdentifier
import java.util.concurrent.atomic.AtomicInteger

class TestOutcomeListener : TestExecutionListener {
    private val testCount = AtomicInteger(0)
    private var failureMessage: String? = null

    override fun executionFinished(testIdentifier: TestIdentifier, testExecutionResult: TestExecutionResult) {
        if (testIdentifier.isTest.not()) return
        testCount.incrementAndGet()
        if (testExecutionResult.status == TestExecutionResult.Status.FAILED) {
            // Each failure overwrites the previous one, so only the most recent failed test's
            // message is kept. A failure with no message is stored as "Unknown error".
            testExecutionResult.throwable.ifPresent { throwable ->
                recordFailure(throwable)
            }
        }
    }

    fun getTestCount(): Int = testCount.get()
    fun getFailureMessage(): String? = failureMessage

    private fun recordFailure(e: Throwable) {
        failureMessage = e.message ?: "Unknown error"
    }
}
