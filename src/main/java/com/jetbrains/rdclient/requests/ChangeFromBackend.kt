package com.jetbrains.rdclient.requests

/**
 * Common root for backend responses and backend-originated changes, kept sealed so handlers cover
 * every kind.
 */
sealed interface ChangeFromBackend<TContext : Any, TReq : SpeculativeRequest<TContext>> {
  /**
   * Called after the change has been processed locally.
   */
  fun executed()
}
