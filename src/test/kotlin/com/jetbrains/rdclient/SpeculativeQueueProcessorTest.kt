/*
 * Drives SpeculativeQueueProcessor directly, using a Unit context and requests and answers that
 * only log what the processor calls on them. Each test submits requests and feeds responses
 * through receive, which queues each response and then processes it. The tests then compare the
 * log of sends, rollbacks, replays, applies and completions with the expected order.
 */
package com.jetbrains.rdclient

import com.jetbrains.rd.ide.requests.SpeculativelyEqualsResult
import com.jetbrains.rd.ide.requests.SpeculativelyEqualsResult.Different
import com.jetbrains.rd.ide.requests.SpeculativelyEqualsResult.Equivalent
import com.jetbrains.rdclient.requests.BackendResponse
import com.jetbrains.rdclient.requests.SpeculativeQueueProcessor
import com.jetbrains.rdclient.requests.SpeculativeRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SpeculativeQueueProcessorTest {
  private val log = mutableListOf<String>()
  private val processor = SpeculativeQueueProcessor<Unit, Request>()

  inner class Request(override val uniqueId: Long) : SpeculativeRequest<Unit> {
    // Each call logs its id and whether it was virtual, so the log shows the exact sequence.
    override fun rollback(virtually: Boolean, context: Unit) { log += "rollback $uniqueId${if (virtually) " virtually" else ""}" }
    override fun replay(virtually: Boolean, context: Unit) { log += "replay $uniqueId${if (virtually) " virtually" else ""}" }
    override fun send(globalRetryTimestamp: Long) { log += "send $uniqueId@$globalRetryTimestamp" }
  }

  /**
   * compare returns the fixed result given to the constructor, which decides whether the processor
   * takes the virtual or the physical path.
   */
  inner class Answer(override val requestId: Long, private val result: SpeculativelyEqualsResult) : BackendResponse.Success<Unit, Request> {
    override fun compare(req: Request, context: Unit) = result
    override fun apply(virtually: Boolean, req: Request, context: Unit) { log += "apply $requestId${if (virtually) " virtually" else ""}" }
    override fun complete(req: Request, context: Unit) { log += "complete $requestId" }
    override fun executed() { log += "executed $requestId" }
  }

  private fun receive(response: BackendResponse<Unit, Request>) {
    // onBackendResponse only queues the response, and process then applies it.
    processor.onBackendResponse(response)
    processor.process(Unit)
  }

  @Test
  fun `an equivalent answer is taken virtually, a different one under a physical rebase`() {
    processor.submitRequest(Request(0))
    processor.submitRequest(Request(1))
    receive(Answer(0, Equivalent))
    receive(Answer(1, Different))
    // The equivalent answer to 0 rolls both requests back virtually, applies and completes 0, and
    // replays 1. The different answer to 1 is rolled back and applied physically.
    assertEquals(listOf("send 0@0", "send 1@0",
                        "rollback 1 virtually", "rollback 0 virtually", "apply 0 virtually", "complete 0", "replay 1 virtually", "executed 0",
                        "rollback 1", "apply 1", "complete 1", "executed 1"), log)
  }

  @Test
  fun `a retry resends with its timestamp and an answer to a request that is not first fails`() {
    processor.submitRequest(Request(0))
    processor.submitRequest(Request(1))
    // A retry for request 0 with timestamp 3 resends both pending requests at 3.
    receive(BackendResponse.RetryRequired(0, 3))
    assertEquals(listOf("send 0@3", "send 1@3"), log.drop(2))
    // Request 0 is still first in the queue, so an answer to request 1 throws.
    assertThrows<AssertionError> { receive(Answer(1, Different)) }
  }
}
