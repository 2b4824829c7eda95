/*
 * Keeps a queue of locally applied speculative requests and reconciles it with changes and
 * responses that arrive from the backend. Callers submit requests, each sent with the current
 * global retry timestamp, and queue backend responses; process then handles those responses in
 * arrival order. It first tries a fast path that applies backend changes and matching successes
 * without undoing local requests. If a response conflicts or differs, it falls back to a rebase:
 * roll back every pending request, apply the remaining responses, then replay the requests. A
 * processing flag forbids adding requests or responses while process runs.
 */
package com.jetbrains.rdclient.requests

import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.ide.requests.SpeculativelyEqualsResult
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentLinkedDeque

class SpeculativeQueueProcessor<TContext : Any, TReq : SpeculativeRequest<TContext>> {
  /**
   * Starts at Long.MIN_VALUE so any first id passes the strictly increasing check; ids 5 then 7
   * are accepted, while 7 then 7 fails the assertion.
   */
  private var lastSubmittedRequestId = Long.MIN_VALUE
  /**
   * Handed to every send; only RetryRequired responses change it, and each new value must be
   * larger than the old one.
   */
  private var globalRetryTimestamp = 0L
  private var backendChangesCounter = 0L

  /**
   * Kept in submission order; the head is the request that the next Success response must match.
   */
  private val pendingRequestsQueue = ConcurrentLinkedDeque<TReq>()
  private val pendingResponses = ArrayDeque<ChangeFromBackend<TContext, TReq>>()

  private var processing = false


  fun submitRequest(request: TReq) {
    assert(!processing) {"Submitting requests: $request during processing is prohibited"}
    assert(lastSubmittedRequestId < request.uniqueId) {"request.uniqueId: ${request.uniqueId} must be more then previous id: $lastSubmittedRequestId"}
    lastSubmittedRequestId = request.uniqueId
    pendingRequestsQueue.add(request)
    // The request is queued before it is sent, so a response to it will find it in the queue.
    request.send(globalRetryTimestamp)
  }

  fun onBackendResponse(response: ChangeFromBackend<TContext, TReq>) {
    assert(!processing) {"Submitting responses: $response during processing is prohibited"}
    pendingResponses.add(response)
  }

  fun process(context: TContext) {
    if (pendingResponses.isEmpty()) return

    // A snapshot is taken because both processing paths remove entries; executed is called on each
    // snapshot entry only after all of them were handled.
    val responsesCopy = pendingResponses.toList()

    // Compared later to see whether a RetryRequired response raised the timestamp, which decides
    // whether requests are resent.
    val oldTimestamp = globalRetryTimestamp

    processing = true
    try {
      when (tryProcessWithoutPhysicalRebase(context)) {
        FastPathResult.Processed -> { /*no need to do any rebase */
        }
        FastPathResult.JustRetry -> {
          assert(oldTimestamp < globalRetryTimestamp) {"Old timestamp: $oldTimestamp < globalRetryTimestamp: $globalRetryTimestamp"}
          // Local state is left as is; the still-pending requests are only resent with the new
          // timestamp.
          resendPendingRequests()
        }
        FastPathResult.Rebase -> {
          // The fast path stops at the first conflicting or differing response and leaves it, and
          // all later responses, queued for the rebase; earlier ones were already removed and are
          // not applied twice.
          rebase(context, oldTimestamp)
        }
      }

      assert(pendingResponses.isEmpty()) { "All pending responses must be processed" }

      responsesCopy.forEach { it.executed() }
    } finally {
      // Reset in finally so an escaping assertion or IllegalStateException does not block later
      // submissions.
      processing = false
    }
  }

  /**
   * Drops both queues without rolling back, replaying or firing any listener.
   */
  fun cancelAndRemoveAllPending() {
    ThreadingAssertions.assertEventDispatchThread()
    ThreadingAssertions.assertWriteIntentReadAccess()

    pendingResponses.clear()
    pendingRequestsQueue.clear()
  }

  fun getPendingRequests() = pendingRequestsQueue.toList()

  fun getPendingResponses() = pendingResponses.toList()

  fun isEmpty() = pendingRequestsQueue.isEmpty()

  /**
   * Counts each applied backend-originated change and each completed request.
   */
  fun appliedResponsesCount(): Long {
    return backendChangesCounter
  }

  private enum class FastPathResult { Processed, JustRetry, Rebase }

  private fun rebase(context: TContext, oldTimestamp: Long) {
    // The newest request is undone first, the responses are applied to the bare backend state, and
    // the requests are replayed in submission order; they are resent only if a retry moved the
    // timestamp.
    rollbackAllPendingRequests(false, context)
    applyAllPendingResponses(context)
    rollForwardAllPendingRequests(false, context, oldTimestamp != globalRetryTimestamp)
  }

  /**
   * Processes pending responses without a physical rebase where possible.
   * Returns [FastPathResult.Rebase] as soon as a response conflicts with or differs from pending requests.
   */
  private fun tryProcessWithoutPhysicalRebase(context: TContext): FastPathResult {
    val iterator = pendingResponses.iterator()
    var result = FastPathResult.Processed
    while (iterator.hasNext()) {
      when (val response = iterator.next()) {
        is BackendOriginatedChange<TContext, TReq> -> {
          // A backend change that conflicts with any pending request cannot go on top of local
          // state, so it stays queued and a rebase takes over.
          if (pendingRequestsQueue.any(response::conflictsWith)) {
            return FastPathResult.Rebase
          }

          iterator.remove()

          response.apply(context)
          ++backendChangesCounter
        }
        is BackendResponse.RetryRequired -> {
          iterator.remove()

          assert(globalRetryTimestamp < response.newGlobalRetryTimestamp) { "Global retry timestamp must be less than new global retry timestamp"}
          globalRetryTimestamp = response.newGlobalRetryTimestamp
          // Processing continues; a later conflict still turns the result into Rebase.
          result = FastPathResult.JustRetry
        }
        is BackendResponse.Success<TContext, TReq> -> {
          // A Success always answers the oldest pending request; !! throws if the queue is empty.
          val request = pendingRequestsQueue.peek()!!

          assert(response.requestId == request.uniqueId) {"Unexpected response $response for $request"}

          when (response.compare(request, context)) {
            SpeculativelyEqualsResult.Equals -> {
              iterator.remove()
              completeRequest(response, request, context)
            }
            SpeculativelyEqualsResult.Equivalent -> {
              iterator.remove()

              // For Equivalent, every pending request is rolled back virtually, the backend patch
              // is applied virtually, the head is completed, and the rest are replayed virtually,
              // with nothing resent.
              rollbackAllPendingRequests(true, context)
              response.apply(virtually = true, request, context)
              completeRequest(response, request, context)
              rollForwardAllPendingRequests(true, context, false)
            }
            SpeculativelyEqualsResult.Different -> return FastPathResult.Rebase
          }
        }
      }
    }
    return result
  }

  private fun rollbackAllPendingRequests(virtually: Boolean, context: TContext) {
    // Walks from newest to oldest, so each undo runs on the state its own apply left behind.
    val i = pendingRequestsQueue.descendingIterator()
    while (i.hasNext()) {
      val r = i.next()
      r.rollback(virtually, context)
    }
  }

  private fun applyAllPendingResponses(context: TContext) {
    val iterator = pendingResponses.iterator()
    while (iterator.hasNext()) {
      when (val response = iterator.next()) {
        is BackendOriginatedChange<TContext, TReq> -> {
          response.apply(context)
          ++backendChangesCounter
        }
        is BackendResponse.RetryRequired -> {
          assert(globalRetryTimestamp < response.newGlobalRetryTimestamp) { "Global retry timestamp must be less than new global retry timestamp"}
          globalRetryTimestamp = response.newGlobalRetryTimestamp
        }
        is BackendResponse.Success<TContext, TReq> -> {
          val pendingRequest = pendingRequestsQueue.peek()!!
          // A mismatch here throws; that response and all later ones stay queued, because removal
          // happens only after handling.
          if (pendingRequest.uniqueId != response.requestId) {
            throw IllegalStateException("Unexpected response: $response. Current first pending request is $pendingRequest")
          }

          response.apply(virtually = false, pendingRequest, context)
          completeRequest(response, pendingRequest, context)
        }
      }
      iterator.remove()
    }
  }

  private fun completeRequest(response: BackendResponse.Success<TContext, TReq>, request: TReq, context: TContext) {
    val firstRequest = pendingRequestsQueue.poll()
    // Identity check: the polled head must be the very object the response was matched against.
    assert(firstRequest === request) { "Expected request to be removed: $request, but actual: $firstRequest" }

    response.complete(request, context)
    ++backendChangesCounter
  }

  private fun rollForwardAllPendingRequests(virtually: Boolean, context: TContext, timestampChanged: Boolean) {
    for (r in pendingRequestsQueue) {
      r.replay(virtually, context)
      // Virtual replays and unchanged timestamps never resend.
      if (!virtually && timestampChanged) {
        r.send(globalRetryTimestamp)
      }
    }
  }

  private fun resendPendingRequests() {
    for (r in pendingRequestsQueue) {
      r.send(globalRetryTimestamp)
    }
  }
}
