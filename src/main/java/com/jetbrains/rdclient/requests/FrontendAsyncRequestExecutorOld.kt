/*
 * Runs the frontend's speculative requests without a coroutine scope. submitRequest numbers each
 * request, hands it to a SpeculativeQueueProcessor and queues its wire form in unsent; flush sends
 * that queue in batches once backendBound has stored the model. Backend patches and responses
 * arrive through the advised model signals, and each one goes to the processor inside process,
 * which registers a FrontendRebaseSession as a document listener while the change is handled. If
 * handling fails, process logs the error, notifies listeners and runs recover. recover blocks on a
 * modal dialog that cancels every pending request, and moves firstValidId past the last queued id
 * so that later answers to those requests are dropped.
 */
package com.jetbrains.rdclient.requests

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.remoteDev.tracing.getCurrentTime
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.ide.document.DocumentSynchronizerListeners
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdRequestHolder
import com.jetbrains.rd.ide.model.RdRequests
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.RequestResponseModel
import com.jetbrains.rd.tracing.SyncEventsLogger.RebaseSessionType.BACKEND_CHANGE
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.diagnostics.CaretMovementTracker
import com.jetbrains.rdclient.diagnostics.ConflictTracker
import com.jetbrains.rdclient.protocol.IPermittedModalities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The executor used when the new one is turned off. It has no coroutine scope: what the backend
 * sends is processed at once, on the thread the protocol delivers it on, and requests go out in
 * batches once the backend is bound.
 */
class FrontendAsyncRequestExecutorOld(val session: ClientAppSession) : FrontendAsyncRequestExecutorImpl {
  /**
   * Holds the pending requests and responses. submitRequest, process and recover change it, and
   * requestQueueItems and isRequestQueueEmpty read it.
   */
  private val processor = SpeculativeQueueProcessor<FrontendRebaseSession, SpeculativeRequestWrapper>()
  /**
   * Id of the newest submitted request. It starts at -1, so the first request gets id 0, as the
   * tests expect.
   */
  private var lastQueuedId = -1L
  // Responses to ids below it answer requests that a recovery dropped.
  private var firstValidId = 0L
  /**
   * True only while recover's dialog runs. submitRequest ignores new requests and onResponse
   * ignores answers during that time.
   */
  private var recovering = false
  /**
   * Null until backendBound fires, so flush leaves requests in unsent until the backend is bound.
   */
  private var boundModel: RequestResponseModel? = null
  /**
   * Requests whose send callback has run but which flush has not yet fired, each paired with the
   * holder that goes on the wire.
   */
  private val unsent = ArrayList<Pair<FrontendAsyncRequest, RdRequestHolder>>()

  override fun bindWithModel(lifetime: Lifetime, model: RequestResponseModel) {
    // Binding flushes whatever was submitted before the backend was ready, such as the two
    // requests typed before bind() in the first executor test.
    model.backendBound.advise(lifetime) {
      boundModel = model
      flush()
    }
    model.backendPatches.advise(lifetime) { process(BackendChangeWrapper(it, session)) }
    // A batch of responses is handled one at a time, and each response gets its own process call
    // and its own rebase session.
    model.responsesWithTime.advise(lifetime) { it.responses.forEach(::onResponse) }
  }

  private fun onResponse(response: RdResponse) {
    // Example: if requests 0 and 1 were queued when recovery ran, firstValidId becomes 2, so late
    // answers to 0 or 1 are only traced and then dropped.
    if (recovering || response.requestId < firstValidId) return logger.trace { "Skipping $response" }
    process(when (response) {
      is RdSuccessResponse -> SuccessResponseWrapper(response.requestId, response.patch, response, session)
      is RdFailureResponse -> SuccessResponseWrapper(response.requestId, null, response, session)
      is RdRetryResponse -> {
        // Finds the retried request among the pending ones by its id, so that its retries can be
        // counted.
        val request = processor.getPendingRequests().first { it.uniqueId == response.requestId }.request
        // The counter is read before it is incremented. In the executor tests, the first retry
        // resends the request and the second retry completes it as failed.
        if (request.retryCounter++ < MAX_RETRY_TRIALS) BackendResponse.RetryRequired(response.requestId, response.retryTimestamp)
        // Out of retries: the request completes as if the backend had failed it.
        else SuccessResponseWrapper(response.requestId, null, response, session)
      }
    })
  }

  private fun process(change: ChangeFromBackend<FrontendRebaseSession, SpeculativeRequestWrapper>) {
    val conflictTracker = ConflictTracker(BACKEND_CHANGE)
    // A fresh session is built for each change, so its trackers count only the edits this one
    // change causes.
    val context = FrontendRebaseSession.createEmpty(BACKEND_CHANGE, conflictTracker, CaretMovementTracker())
    val listeners = DocumentSynchronizerListeners.getInstance(session)
    listeners.addListener(context)
    try {
      // The change is queued first. process then applies whatever it can, rolling back and
      // replaying pending requests inside the given context.
      processor.onBackendResponse(change)
      processor.process(context)
    }
    catch (e: Throwable) {
      // Both queues are attached as text before recovery clears them, so the log shows what was
      // pending when the failure happened.
      logger.error("Error occurred when handling $change", e,
                   Attachment("pending-requests.txt", processor.getPendingRequests().joinToString("\n")),
                   Attachment("pending-responses.txt", processor.getPendingResponses().joinToString("\n")))
      FrontendAsyncRequestExecutorHelper.fireProblemOccurred(session, e)
      recover(e)
    }
    finally {
      // Removed in finally, so a failing change does not leave the listener counting later edits.
      // The summary is reported on both paths.
      listeners.removeListener(context)
      conflictTracker.reportSummary()
    }
    // Processing can resend requests, as a retry does, through the send callback into unsent, so
    // anything queued there goes out now.
    flush()
  }

  private fun recover(reason: Throwable) {
    recovering = true
    // Every id up to lastQueuedId belongs to a request that the dialog is about to cancel.
    firstValidId = lastQueuedId + 1
    try {
      // Blocks the calling thread until the dialog's work ends. That work cancels the pending
      // requests and empties the processor.
      runBlockingCancellable {
        recoverWithModalDialog(session, reason, { processor.getPendingRequests().map { it.request } }, processor::cancelAndRemoveAllPending)
      }
    }
    finally {
      // Reset in finally, so a dialog that is cancelled or fails does not leave the executor
      // ignoring all later input.
      recovering = false
    }
  }

  private fun flush() {
    val model = boundModel ?: return
    // The chunks are taken before unsent is cleared. For 12 requests queued before binding, the
    // old executor test sees batches of 10 and 2.
    val batches = unsent.chunked(MAX_BATCH_SIZE)
    unsent.clear()
    for (batch in batches) {
      // Statuses move to EXECUTING just before their batch is fired and listeners are told it was
      // sent.
      batch.forEach { it.first.status = RequestStatus.EXECUTING }
      model.requestsWithTime.fire(RdRequests(batch.map { it.second }, getCurrentTime()))
      FrontendAsyncRequestExecutorHelper.fireRequestsSent(session, batch.map { it.first })
    }
  }

  override fun submitRequest(request: FrontendAsyncRequest) {
    // Ids are assigned on the EDT in submission order, so each new request gets the previous id
    // plus one.
    ThreadingAssertions.assertEventDispatchThread()
    // A request submitted during recovery is dropped before it gets an id or a status.
    if (recovering) return
    val id = ++lastQueuedId
    request.id = id
    request.status = RequestStatus.PENDING
    FrontendAsyncRequestExecutorHelper.fireRequestSubmitted(session, request)
    // The processor runs this callback when it sends the request: on submission and again on each
    // retry, with that retry's timestamp. The callback only queues the holder, and the flush below
    // sends it.
    processor.submitRequest(SpeculativeRequestWrapper(id, request, processor.appliedResponsesCount()) { timestamp ->
      unsent += request to RdRequestHolder(id, request.createModel(), timestamp)
    })
    flush()
  }

  override fun requestQueueItems(): List<FrontendAsyncRequest> = processor.getPendingRequests().map { it.request }

  override fun getLastQueuedRequest(): Long = lastQueuedId

  override fun isRequestQueueEmpty(): Boolean = processor.isEmpty()

  override suspend fun synchronizeWithPatchEngine(action: suspend CoroutineScope.() -> Unit) {
    // Backend changes are processed on the EDT without suspending, so they run only between the action's steps.
    withContext(Dispatchers.EDT) { action() }
  }

  override fun allowPumpProtocolUnderCurrentModality() = IPermittedModalities.getInstance().allowPumpProtocolUnderCurrentModality()
}
