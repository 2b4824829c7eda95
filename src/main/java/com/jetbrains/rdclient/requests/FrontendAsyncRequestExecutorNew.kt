/*
 * Runs a frontend request queue that sends document requests to the backend and reconciles them
 * with backend responses and patches. Submitted requests get increasing ids and are wrapped for a
 * `SpeculativeQueueProcessor`; sends are held back until the model reports the backend is bound.
 * Incoming patches and responses are handed to a scheduler on the protocol dispatcher, then merged
 * on the EDT under a mutex. A failure during merging opens a recovery flow that clears the queue
 * and drops late traffic until it finishes.
 */
package com.jetbrains.rdclient.requests

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.platform.util.coroutines.childScope
import com.intellij.remoteDev.tracing.getCurrentTime
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.ide.document.DocumentSynchronizerListeners
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdRequestHolder
import com.jetbrains.rd.ide.model.RdRequests
import com.jetbrains.rd.ide.model.RdResponses
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.RequestResponseModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.tracing.SyncEventsLogger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.SynchronousScheduler
import com.jetbrains.rd.util.threading.coroutines.asCoroutineDispatcher
import com.jetbrains.rdclient.client.getProtocol
import com.jetbrains.rdclient.diagnostics.CaretMovementTracker
import com.jetbrains.rdclient.diagnostics.ConflictTracker
import com.jetbrains.rdclient.protocol.IPermittedModalities
import org.jetbrains.annotations.ApiStatus
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

@ApiStatus.Experimental
class FrontendAsyncRequestExecutorNew(
  val session: ClientAppSession,
  val scope: CoroutineScope
) : FrontendAsyncRequestExecutorImpl {
  /**
   * Held for the whole of each `synchronizeWithPatchEngine` action, so backend merges never
   * overlap with one another or with other synchronized actions.
   */
  private val executionMutex = Mutex()

  /**
   * Responses whose request id is below this value are dropped; at -1 nothing is dropped until a
   * recovery raises it.
   */
  private var leastSaneRequest: Long = -1

  override fun getLastQueuedRequest(): Long = requestIdCounter.get()

  private val queueProcessor = SpeculativeQueueProcessor<FrontendRebaseSession, SpeculativeRequestWrapper>()
  /**
   * Starts at -1 so the first `incrementAndGet` yields id 0, and `getLastQueuedRequest` returns -1
   * before any request is submitted.
   */
  private val requestIdCounter = AtomicLong(-1)

  /**
   * Changes are scheduled together with the item ids they touch; batches run on the protocol's
   * dispatcher and are merged through the mutex-guarded `synchronizeWithPatchEngine`.
   */
  private val scheduler = BackendChangesProcessingScheduler<ChangeFromBackend<FrontendRebaseSession, SpeculativeRequestWrapper>>(
    scope = scope.childScope("ProtocolProcessor", context = getProtocol(session).scheduler.asCoroutineDispatcher()),
    mergeAndSynchronize = { changes ->
      synchronizeWithPatchEngine {
        processBackendPatchesAndRecover(changes)
      }
    }
  )

  // guards calls of `processBackendPatchesAndRecover`
  @Volatile
  private var nestedExecutionGuard: Boolean = false

  /**
   * Drains the batch into the queue processor, then replays it inside one fresh rebase session
   * under write-intent read access, with cancellation suppressed. Any non-cancellation error is
   * logged with the pending queues, reported, and followed by `recoverState` on the EDT.
   */
  private suspend fun processBackendPatchesAndRecover(queue: ArrayDeque<ChangeFromBackend<FrontendRebaseSession, SpeculativeRequestWrapper>>) {
    ThreadingAssertions.assertEventDispatchThread()
    // This check sits before the `try`, so a nested call fails without clearing the flag the outer
    // call still holds.
    require(!nestedExecutionGuard)
    nestedExecutionGuard = true

    try {
      writeIntentReadAction {
        Cancellation.executeInNonCancelableSection {
          while (true) {
            // `poll` returns null on an empty deque, which ends the drain.
            val item = queue.poll() ?: break
            queueProcessor.onBackendResponse(item)
          }

          val tracker = ConflictTracker(SyncEventsLogger.RebaseSessionType.BACKEND_CHANGE)
          val caretTracker = CaretMovementTracker()
          val session = FrontendRebaseSession.createEmpty(SyncEventsLogger.RebaseSessionType.BACKEND_CHANGE, tracker, caretTracker)

          try {
            // The session listens only while `process` runs; the `finally` detaches it even on
            // failure, and caret movements are reported into the tracker before its summary is
            // written.
            DocumentSynchronizerListeners.getInstance(this.session).addListener(session)
            queueProcessor.process(session)
          }
          finally {
            DocumentSynchronizerListeners.getInstance(this.session).removeListener(session)
            caretTracker.reportAllMovements(tracker)
            tracker.reportSummary()
          }
        }
      }
    }
    catch (err: Throwable) {
      // Cancellation skips recovery and propagates; the outer `finally` still resets the guard.
      if (err is ProcessCanceledException || err is CancellationException) {
        logger.warn("Cancellation happened in the processing of backend changes")
        throw err
      }
      logger.error("Error occurred when handling request", err, getPendingRequestsAttachment(), getPendingResponseAttachment())
      FrontendAsyncRequestExecutorHelper.fireProblemOccurred(session, err)
      withContext(Dispatchers.EDT) {
        recoverState(err)
      }
    }
    finally {
      nestedExecutionGuard = false
    }
  }

  /**
   * While true, new requests, backend patches and responses are all discarded without queuing.
   */
  private var isRecoveryInProgress = false

  private fun getPendingRequestsAttachment(): Attachment {
    return Attachment("pending-requests.txt", queueProcessor.getPendingRequests().joinToString("\n") {
      "${it.request.id}: ${it.request}"
    })
  }

  private fun getPendingResponseAttachment(): Attachment {
    return Attachment("pending-responses.txt", queueProcessor.getPendingResponses().joinToString("\n") {
      when (it) {
        is SuccessResponseWrapper -> "${it.requestId} (SUCCESS): ${it.response}"
        is BackendResponse.RetryRequired<*, *> -> "${it.requestId} (RETRY)"
        is BackendChangeWrapper -> "backend change: ${it.patch}"
        else -> "UNKNOWN RESPONSE: $it"
      }
    })
  }

  override fun isRequestQueueEmpty(): Boolean {
    return queueProcessor.isEmpty()
  }

  override fun requestQueueItems(): List<FrontendAsyncRequest> {
    return queueProcessor.getPendingRequests().map { it.request }
  }

  /**
   * Sets the recovery flag and fences off responses to every already-issued id, then runs the
   * modal recovery with callbacks that read or cancel the pending queue. For example, if the
   * counter reads 7, `leastSaneRequest` becomes 8, so late responses for ids 0 to 7 are skipped
   * and the next submitted request (id 8) is accepted.
   */
  private suspend fun recoverState(reason: Throwable) {
    ThreadingAssertions.assertEventDispatchThread()
    ThreadingAssertions.assertWriteIntentReadAccess()

    isRecoveryInProgress = true
    leastSaneRequest = requestIdCounter.get() + 1
    // Suspends once with the flag already set before the dialog starts.
    yield()

    try {
      logger.warn(">> Start recovering states after exception...")
      recoverWithModalDialog(session, reason, pendingRequests = {
        queueProcessor.getPendingRequests().map { it.request }
      }, clearQueue = {
        queueProcessor.cancelAndRemoveAllPending()
      })
      logger.warn("<< End recovering states")
    }
    finally {
      isRecoveryInProgress = false
    }
  }

  /**
   * Both signals use `SynchronousScheduler`, so their handlers run on the thread that fires them,
   * and each change is scheduled with the union of its expected and updated item ids.
   */
  override fun bindWithModel(lifetime: Lifetime, model: RequestResponseModel) {
    model.backendPatches.setScheduler(SynchronousScheduler)
    model.backendPatches.advise(lifetime) { backendChanges ->
      if (isRecoveryInProgress) {
        logger.trace {
          "Skipping patch $backendChanges. Recovery is in progress"
        }
        return@advise
      }

      val wrapper = BackendChangeWrapper(backendChanges, session)
      val ids = (backendChanges.expectedItemVersions + backendChanges.updatedItemVersions).map { it.id }.toSet()
      scheduler.schedule(wrapper, ids)
    }

    model.responsesWithTime.setScheduler(SynchronousScheduler)
    model.responsesWithTime.advise(lifetime) { responses ->
      val response = responses.responses.single()
      if (isRecoveryInProgress || response.requestId < leastSaneRequest) {
        logger.trace {
          "Skipping response $response: isRecoveryInProgress=$isRecoveryInProgress, leastSaneRequest=$leastSaneRequest, response.requestId=${response.requestId}"
        }
        return@advise
      }

      // Only a success response with a patch contributes ids; failures, retries and patchless
      // successes are scheduled with an empty set.
      val ids = when (response) {
        is RdSuccessResponse -> response.patch?.let {
          it.expectedItemVersions + it.updatedItemVersions
        }?.map { it.id }?.toSet() ?: emptySet()
        else -> emptySet()
      }

      logger.trace {
        "Got response $response with ids $ids"
      }

      scheduler.schedule(createResponseWrapper(responses), ids)
    }

    // The backend-bound signal releases the sends deferred in `beforeInitializedQueue`.
    model.backendBound.advise(lifetime) {
      initialize()
    }
  }

  /**
   * A failure is mapped to a success wrapper with no patch, so the request is finished without
   * changing documents; retries go through `handleResponse`.
   */
  private fun createResponseWrapper(responses: RdResponses): BackendResponse<FrontendRebaseSession, SpeculativeRequestWrapper> {
    val response = responses.responses.single()

    return when (response) {
      is RdSuccessResponse -> SuccessResponseWrapper(response.requestId, response.patch, response, session)
      is RdFailureResponse -> SuccessResponseWrapper(response.requestId, null, response, session)
      is RdRetryResponse -> handleResponse(response)
      else -> error("Unexpected response: $response")
    }
  }

  /**
   * A retry is counted only when it targets the head of the pending queue and no backend responses
   * were applied since that request was wrapped. For example, with a marker of 3, an applied count
   * of 3 and a matching id, the counter is increased. In every other case a retry is returned
   * without touching the counter; `first()` throws if nothing is pending.
   */
  private fun handleResponse(response: RdRetryResponse): BackendResponse<FrontendRebaseSession, SpeculativeRequestWrapper> {
    val firstRequest = queueProcessor.getPendingRequests().first()
    val currentBackendChangesMarker = queueProcessor.appliedResponsesCount()
    val firstInQueue = firstRequest.uniqueId == response.requestId
    val wereChangesFromBackendApplied = currentBackendChangesMarker != firstRequest.backendChangeMarker
    return if (firstInQueue && !wereChangesFromBackendApplied) {
      val request = firstRequest.request
      // When the counter already reads MAX_RETRY_TRIALS, the retry is turned into a response with no
      // patch, so the request is finished instead of being retried again.
      if (request.retryCounter == MAX_RETRY_TRIALS) {
        logger.trace {
          "Max retry amount exceeded for request $request. Cancelling it"
        }
        SuccessResponseWrapper(response.requestId, null, response, session)
      }
      else {
        request.retryCounter++
        logger.trace {
          "Re-trying $request at ${request.retryCounter} time, reason: ${response.message}"
        }
        BackendResponse.RetryRequired(response.requestId, response.retryTimestamp)
      }
    }
    else {
      logger.trace {
        "Got retry response for request ${firstRequest.request}. FirstInQueue=$firstInQueue, wereChangesFromBackendApplied=$wereChangesFromBackendApplied"
      }

      BackendResponse.RetryRequired(response.requestId, response.retryTimestamp)
    }
  }

  /**
   * Non-null until `initialize` runs; it holds the sends requested before the backend was bound,
   * in request order.
   */
  private var beforeInitializedQueue: ArrayDeque<() -> Unit>? = ArrayDeque()

  private fun initialize() {
    ThreadingAssertions.assertEventDispatchThread()

    // Nulling the field before replaying means sends triggered during the replay go out directly;
    // a second call would fail at `!!`.
    val queue = beforeInitializedQueue!!
    beforeInitializedQueue = null

    queue.forEach {
      it.invoke()
    }
  }

  /**
   * Runs only on the EDT and is ignored during recovery. Otherwise it assigns the next id, marks
   * the request pending, notifies listeners and hands the wrapper to the queue processor.
   */
  override fun submitRequest(request: FrontendAsyncRequest) {
    ThreadingAssertions.assertEventDispatchThread()

    if (isRecoveryInProgress) {
      logger.trace {
        "Skipping request $request: recovery is in progress"
      }
      return
    }

    val uniqueId = requestIdCounter.incrementAndGet()

    logger.trace {
      "submitRequest(request=$request, uniqueId=$uniqueId)"
    }
    request.id = uniqueId
    request.status = RequestStatus.PENDING

    val wrapper = createRequestWrapper(uniqueId, request)
    FrontendAsyncRequestExecutorHelper.fireRequestSubmitted(session, request)

    queueProcessor.submitRequest(wrapper)
  }

  private fun createRequestWrapper(
    uniqueId: Long,
    request: FrontendAsyncRequest
  ): SpeculativeRequestWrapper {
    // `backendChangeMarker` snapshots the applied-response count, which `handleResponse` compares
    // to decide whether a retry counts against the limit.
    return SpeculativeRequestWrapper(
      uniqueId = uniqueId,
      request = request,
      backendChangeMarker = queueProcessor.appliedResponsesCount(),
      sendDelegate = { globalRetryTimestamp ->
        ThreadingAssertions.assertEventDispatchThread()

        val queue = beforeInitializedQueue

        if (queue != null) {
          logger.trace {
            "Executor is not initialized, adding to queue, request=$request, uniqueId=$uniqueId"
          }

          // The deferred closure captures this call's `globalRetryTimestamp`, so the replayed send
          // uses the same value.
          queue.add {
            send(request, uniqueId, globalRetryTimestamp)
          }
        }
        else {
          send(request, uniqueId, globalRetryTimestamp)
        }
      }
    )
  }

  /**
   * Each call sends a batch of exactly one request, stamped with the current time, and marks the
   * request executing before it is fired.
   */
  private fun send(request: FrontendAsyncRequest, uniqueId: Long, globalRetryTimestamp: Long) {
    logger.trace {
      "send(request=$request, uniqueId=$uniqueId, globalRetryTimestamp=$globalRetryTimestamp)"
    }

    val model: RdRequest = request.createModel()
    val requests = RdRequests(
      listOf(RdRequestHolder(uniqueId, model, globalRetryTimestamp)),
      getCurrentTime()
    )

    request.status = RequestStatus.EXECUTING
    getProtocol(session).documentsOperationModel.requestResponseModel.requestsWithTime.fire(requests)
    FrontendAsyncRequestExecutorHelper.fireRequestsSent(session, listOf(request))
  }

  /**
   * `coroutineScope` waits for any children launched by `action`, so the mutex stays locked until
   * all of the action's work completes.
   */
  @DelicateCoroutinesApi
  override suspend fun synchronizeWithPatchEngine(action: suspend CoroutineScope.() -> Unit) {
    executionMutex.withLock {
      coroutineScope {
        action()
      }
    }
  }

  /**
   * Delegates to the application-wide `IPermittedModalities` instance.
   */
  override fun allowPumpProtocolUnderCurrentModality() {
    IPermittedModalities.getInstance().allowPumpProtocolUnderCurrentModality()
  }
}
