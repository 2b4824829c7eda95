package com.jetbrains.rdclient.requests

/**
 * uniqueId must strictly increase across submissions to one processor.
 */
interface SpeculativeRequest<TContext : Any> {
  val uniqueId: Long

  fun rollback(virtually: Boolean, context: TContext)

  fun replay(virtually: Boolean, context: TContext)

  /**
   * Sends the request
   *
   * @param globalRetryTimestamp current global retry timestamp
   */
  fun send(globalRetryTimestamp: Long)
}
