package com.jetbrains.rdclient.requests

import com.jetbrains.rd.ide.requests.SpeculativelyEqualsResult

/**
 * Defines possible responses from a backend when processing a frontend-triggered request.
 *
 * This sealed interface represents all possible outcomes from a backend request,
 * providing specialized handling for different response types. All responses
 * share the [requestId] property that is used to identify the specific request being responded to.
 *
 * The sealed nature ensures that all possible response types are handled exhaustively,
 * making the response handling code more robust and easier to maintain.
 */
sealed interface BackendResponse<TContext : Any, TReq : SpeculativeRequest<TContext>> : ChangeFromBackend<TContext, TReq> {
  /**
   * Matches the response to the request it answers; every response type carries it.
   */
  val requestId: Long

  /**
   * Represents a successful response from the backend that contains potential document changes.
   *
   * This interface is used for responses that trigger backend document modifications.
   * It provides methods to handle the changes at different stages of response processing,
   * including change comparison, change processing, and change finalization.
   */
  interface Success<TContext : Any, TReq : SpeculativeRequest<TContext>> : BackendResponse<TContext, TReq> {
    /**
     * Checks if the changes in this response change contains the requested changes
     *
     * @return [SpeculativelyEqualsResult] indicating whether the response contains the requested changes
     */
    fun compare(req: TReq, context: TContext): SpeculativelyEqualsResult

    /**
     * Applies the backend changes to the local document state.
     */
    fun apply(virtually: Boolean, req: TReq, context: TContext)

    /**
     * Finalizes processing of the backend changes.
     */
    fun complete(req: TReq, context: TContext)
  }


  /**
   * Represents a response indicating that the request should be retried.
   *
   * This class is used when a request cannot be immediately fulfilled
   * and needs to be executed again at a later time.
   *
   * @param newGlobalRetryTimestamp Timestamp for when the retry should be attempted
   */
  open class RetryRequired<TContext : Any, TReq : SpeculativeRequest<TContext>>(
    override val requestId: Long,
    val newGlobalRetryTimestamp: Long,
  ) : BackendResponse<TContext, TReq> {
    /**
     * Nothing to finalize locally, because a retry carries no changes to apply.
     */
    override fun executed() {}
  }
}
