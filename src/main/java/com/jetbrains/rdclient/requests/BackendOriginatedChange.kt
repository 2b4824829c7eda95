package com.jetbrains.rdclient.requests

/** A change that the backend made on its own, not in answer to a request. */
interface BackendOriginatedChange<TContext : Any, TReq : SpeculativeRequest<TContext>> : ChangeFromBackend<TContext, TReq> {
  fun conflictsWith(req: TReq): Boolean

  fun apply(context: TContext)

  /**
   * Nothing waits on a change the backend made on its own.
   */
  override fun executed() {}
}
