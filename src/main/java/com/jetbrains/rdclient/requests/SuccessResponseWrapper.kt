/*
 * Wraps a backend success and its optional patch for the queue. Compare decides whether the
 * frontend's speculative result matches the backend's. Apply applies the patch's backend changes.
 * Complete applies features, marks the request completed and fires its listener. Executed runs
 * once the whole processed batch is handled.
 */
package com.jetbrains.rdclient.requests

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.requests.SpeculativelyEqualsResult

class SuccessResponseWrapper(
  override val requestId: Long,
  val patch: RdPatch?,
  val response: RdResponse,
  private val session: ClientAppSession
) :
  BackendResponse.Success<FrontendRebaseSession, SpeculativeRequestWrapper> {
  override fun compare(req: SpeculativeRequestWrapper, context: FrontendRebaseSession): SpeculativelyEqualsResult {
    val originalRequest = req.request
    if (originalRequest is FrontendAsyncRequestWithImmediateResult) {
      return FrontendAsyncRequestExecutorHelper.speculativelyEquals(
        originalRequest.patch,
        patch,
        originalRequest,
        true
      )
    }
    else {
      // With no immediate-result patch to compare, any non-empty backend patch gives Different; a
      // null or empty patch gives Equals.
      return if (patch?.changes?.isNotEmpty() == true) SpeculativelyEqualsResult.Different else SpeculativelyEqualsResult.Equals
    }
  }

  override fun apply(virtually: Boolean, req: SpeculativeRequestWrapper, context: FrontendRebaseSession) {
    if (patch != null) {
      FrontendAsyncRequestExecutorHelper.applyBackendChangesOnly(patch, virtually, context, req.request, session)
    }
  }

  override fun complete(req: SpeculativeRequestWrapper, context: FrontendRebaseSession) {
    if (patch != null) {
      FrontendAsyncRequestExecutorHelper.applyBackendFeaturesOnlyAndUpdate(patch, context, req.request, session)
    }
    // The status is set before listeners are fired, so they see it as completed.
    req.request.status = RequestStatus.COMPLETED
    FrontendAsyncRequestExecutorHelper.fireRequestCompleted(session, req.request, response)
  }

  override fun executed() {
    FrontendAsyncRequestExecutorHelper.fireResponsesExecuted(session, listOf(response))
  }
}
