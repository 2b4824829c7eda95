/*
 * Adapts a FrontendAsyncRequest to the speculative queue. Rollback and replay undo and redo the
 * wrapped request against the rebase session, and send passes the retry timestamp to the supplied
 * delegate.
 */
package com.jetbrains.rdclient.requests

class SpeculativeRequestWrapper(
  override val uniqueId: Long,
  val request: FrontendAsyncRequest,
  var backendChangeMarker: Long,
  val sendDelegate: (globalRetryTimestamp: Long) -> Unit
) :
  SpeculativeRequest<FrontendRebaseSession> {
  init {
    // The queue orders requests by uniqueId and matches responses by it, so it must equal the
    // wrapped request's id.
    assert(uniqueId == request.id) {"Expected id: $uniqueId, got ${request.id}"}
  }

  override fun rollback(virtually: Boolean, context: FrontendRebaseSession) {
    // The rebase listener hears only about physical undo and redo, not virtual ones.
    if (!virtually) {
      FrontendAsyncRequestExecutorHelper.rebaseListener?.undo(request)
    }

    // Only requests with an immediate result receive the virtual flag.
    if(request is FrontendAsyncRequestWithImmediateResult) request.undo(context, virtually)
    else request.undo(context)
  }

  override fun replay(virtually: Boolean, context: FrontendRebaseSession) {
    if (!virtually) {
      FrontendAsyncRequestExecutorHelper.rebaseListener?.redo()
    }

    if(request is FrontendAsyncRequestWithImmediateResult) request.redo(context, virtually)
    else request.redo(context)
  }

  override fun send(globalRetryTimestamp: Long) {
    sendDelegate(globalRetryTimestamp)
  }

  override fun toString(): String {
    return "SpeculativeRequestWrapper#$uniqueId(request=$request, backendChangeMarker=$backendChangeMarker)"
  }
}
