/*
 * Adapts a backend RdPatch to a backend-originated change; each speculative request's own conflict
 * check decides conflicts, and applying hands the patch to the shared helper.
 */
package com.jetbrains.rdclient.requests

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.RdPatch

class BackendChangeWrapper(val patch: RdPatch, val session: ClientAppSession) :
  BackendOriginatedChange<FrontendRebaseSession, SpeculativeRequestWrapper> {

  override fun conflictsWith(req: SpeculativeRequestWrapper): Boolean {
    return req.request.conflictWith(patch)
  }

  override fun apply(context: FrontendRebaseSession) {
    FrontendAsyncRequestExecutorHelper.applyBackendPatch(patch, context, null, session)
  }
}
