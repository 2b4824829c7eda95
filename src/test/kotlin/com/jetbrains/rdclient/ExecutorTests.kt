/*
 * Runs the same executor scenarios against both the new and the old request executor, choosing one
 * through the flag passed to SessionFixture. Rebase callbacks and helper notifications are
 * recorded as strings in events, so each test can check the exact order of undo, redo, completion
 * and problem events alongside the document text and the request statuses. The document starts as
 * 'abc', and each typed request is answered explicitly by the test. Two subclasses run the shared
 * tests and each adds one test that applies only to its executor.
 */
package com.jetbrains.rdclient

import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Attachment
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdItemVersion
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RdTextChange
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutorHelper
import com.jetbrains.rdclient.requests.RequestStatus
import example.DOC
import example.edt
import example.flushEdt
import java.util.concurrent.CancellationException
import java.util.logging.Level
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Jobs 1 to 6, run through the executor that the setting picks. */
abstract class ExecutorTests(newExecutor: Boolean) : SessionFixture(newExecutor) {
  /**
   * Filled by the listeners set up in init. Entries appear in the order the callbacks fire.
   */
  private val events = mutableListOf<String>()

  init {
    executor.rebaseListener = object : FrontendAsyncRequestExecutor.RebaseListener {
      override fun redo() { events += "redo" }
      override fun undo(request: FrontendAsyncRequest) { events += "undo ${request.id}" }
    }
    FrontendAsyncRequestExecutorHelper.addListener(session, lifetime, object : FrontendAsyncRequestExecutorHelper.Listener {
      override fun requestCompleted(request: FrontendAsyncRequest, response: RdResponse) { events += "completed ${request.id}" }
      override fun problemOccurred(error: Throwable) { events += "problem" }
    })
  }

  @Test
  fun `requests are held until the backend is bound, then sent`() {
    val first = type(0, "x")
    val second = type(1, "y")
    // Ids count up from 0 even before binding, but nothing is sent until bind.
    assertEquals(listOf(0L, 1L), listOf(first.id, second.id))
    assertEquals(RequestStatus.PENDING, first.status)
    assertTrue(sent.isEmpty())
    bind()
    assertEquals(listOf(0L, 1L), sent.flatMap { it.requests }.map { it.id })
    assertEquals(RequestStatus.EXECUTING, second.status)
    assertEquals(1L, executor.lastQueuedRequest)
    assertEquals(listOf(first, second), edt { executor.requestQueueItems() })
  }

  @Test
  fun `a different answer undoes the pending requests newest first and replays them over it`() {
    bind()
    val first = type(0, "x")
    val second = type(1, "y")
    // Typing gives 'xyabc'. Answering the first request with 'X' instead of 'x' undoes 1 and then
    // 0, applies 'X', completes 0 and replays 'y', giving 'Xyabc'.
    answer(first, RdTextChange(DOC, 0, "", "X"))
    assertEquals("Xyabc", document.text)
    assertEquals(listOf("undo 1", "undo 0", "completed 0", "redo"), events)
    assertEquals(RequestStatus.COMPLETED, first.status)
    assertEquals(listOf(second), edt { executor.requestQueueItems() })
  }

  @Test
  fun `equal and equivalent answers complete without touching the text, a forced rebase undoes`() {
    bind()
    val equal = type(0, "x")
    val equivalent = type(1, "y")
    val forced = type(2, "z")
    answer(equal)
    // On 'xabc', replacing 'a' at offset 1 with 'ya' gives the same text as inserting 'y' there,
    // so it completes without an undo.
    answer(equivalent, RdTextChange(DOC, 1, "a", "ya"))
    assertEquals("xyzabc", document.text)
    assertEquals(listOf("completed 0", "completed 1"), events)
    // The predicate forces a rebase only for the third request, so even its equal answer undoes it
    // before completing.
    executor.withForceRebase(lifetime.createNested()) { request, _ -> request === forced }
    answer(forced)
    assertEquals("xyzabc", document.text)
    assertEquals(listOf("undo 2", "completed 2"), events.drop(2))
  }

  @Test
  fun `a failure undoes the request, a retry resends it and the second retry fails it`() {
    bind()
    val failed = type(0, "x")
    // The failure undoes the typed 'x' and leaves 'abc'.
    respond(RdFailureResponse(failed.id, "no"))
    assertEquals(RequestStatus.COMPLETED, failed.status)
    assertEquals("abc", document.text)
    // Offset 0 again, because the failed text was removed.
    val retried = type(0, "y")
    // The first retry resends the request with the backend's timestamp 5 and leaves it executing.
    respond(RdRetryResponse(retried.id, 5, "busy"))
    assertEquals(listOf(retried.id to 5L), sent.last().requests.map { it.id to it.retryTimestamp })
    assertEquals(RequestStatus.EXECUTING, retried.status)
    // The second retry completes the request as failed, which removes 'y'.
    respond(RdRetryResponse(retried.id, 6, "busy"))
    assertEquals(RequestStatus.COMPLETED, retried.status)
    assertEquals("abc", document.text)
  }

  @Test
  fun `a backend patch is applied, under a rebase when it conflicts with a pending request`() {
    bind()
    // '!' at offset 3 appends to 'abc', and the item version of DOC becomes 1.
    val patch = RdPatch(listOf(RdTextChange(DOC, 3, "", "!")), updatedItemVersions = listOf(RdItemVersion(DOC, 1)))
    edt { model.backendPatches.fire(patch) }
    flushEdt()
    assertEquals("abc!", document.text)
    assertEquals(1L, FrontendDocumentHost.getInstance(session).versions[DOC])
    type(0, "x")
    // Offset 4 refers to the backend's text 'abc!'. The pending 'x' is undone, '?' is applied and
    // 'x' is redone, giving 'xabc!?'.
    edt { model.backendPatches.fire(RdPatch(listOf(RdTextChange(DOC, 4, "", "?")))) }
    flushEdt()
    assertEquals("xabc!?", document.text)
    assertEquals(listOf("undo 0", "redo"), events)
  }

  @Test
  fun `an error cancels the pending requests after logging and a dialog, and older answers are skipped`() {
    bind()
    val first = type(0, "x")
    val second = type(1, "y")
    // Answering the second request while the first is still pending is an error. It is logged
    // once, with both queues attached.
    answer(second)
    val error = logs.single { it.level == Level.SEVERE }
    assertEquals(listOf("pending-requests.txt", "pending-responses.txt"), error.parameters.map { (it as Attachment).name })
    // The modal dialog's log message lists the dropped requests, including the second one.
    assertTrue(logs.any { it.message.startsWith("Modal dialog") && "TypeRequest#1" in it.message })
    assertEquals(listOf("problem"), events)
    assertEquals(RequestStatus.CANCELLED, first.status)
    // The second request was cancelled too, so awaiting it throws.
    assertThrows<CancellationException> { runBlocking { second.await() } }
    assertTrue(executor.isRequestQueueEmpty())
    // Answers to the dropped ids are skipped and log no further error, while a new request is
    // served normally.
    answer(second)
    answer(first)
    assertEquals(1, logs.count { it.level == Level.SEVERE })
    val next = type(0, "z")
    answer(next)
    assertEquals(RequestStatus.COMPLETED, next.status)
  }

  @Test
  fun `awaiting speculative requests waits past a cancelled one for the rest, and ends when its caller is cancelled`() {
    bind()
    val first = type(0, "x")
    val second = type(1, "y")
    val waiting = CoroutineScope(Dispatchers.EDT).async { executor.awaitSpeculativeRequests() }
    var returned = false
    // This waiter is cancelled while it waits, so it never reaches the assignment.
    val cancelledWaiter = CoroutineScope(Dispatchers.EDT).launch { executor.awaitSpeculativeRequests(); returned = true }
    flushEdt()
    cancelledWaiter.cancel()
    flushEdt()
    assertFalse(returned)
    // Cancelling the first request does not end the wait, which still covers the second request.
    edt { first.status = RequestStatus.CANCELLED }
    flushEdt()
    assertFalse(waiting.isCompleted)
    answer(first)
    answer(second)
    // A bounded wait, so the test fails instead of hanging if the waiter never returns.
    runBlocking { withTimeout(5000) { waiting.await() } }
    executor.ensureRequestQueueEmpty()
  }
}

class NewExecutorTest : ExecutorTests(true) {
  @OptIn(DelicateCoroutinesApi::class)
  @Test
  fun `backend changes wait for a synchronised action and executeRequest returns after them`() {
    bind()
    val entered = CompletableDeferred<Unit>()
    val release = CompletableDeferred<Unit>()
    // The action holds the patch engine until release completes.
    val action = CoroutineScope(Dispatchers.Default).async { executor.synchronizeWithPatchEngine { entered.complete(Unit); release.await() } }
    runBlocking { entered.await() }
    val request = edt { document.replaceString(0, 0, "x"); example.TypeRequest(session, RdTextChange(DOC, 0, "", "x")) }
    val executed = CoroutineScope(Dispatchers.EDT).async { executor.executeRequest(request) }
    flushEdt()
    // The answer arrives while the action holds the engine, so the request stays EXECUTING until
    // release.
    answer(request)
    assertEquals(RequestStatus.EXECUTING, request.status)
    release.complete(Unit)
    runBlocking { withTimeout(5000) { action.await(); executed.await() } }
    assertEquals(RequestStatus.COMPLETED, request.status)
  }
}

class OldExecutorTest : ExecutorTests(false) {
  @Test
  fun `requests go out in batches of ten`() {
    // Twelve requests submitted before binding go out as one batch of 10 and one of 2.
    repeat(12) { type(0, "x") }
    bind()
    assertEquals(listOf(10, 2), sent.map { it.requests.size })
  }
}
