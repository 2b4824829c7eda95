package com.jetbrains.rdclient.requests

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdRequest
import kotlinx.coroutines.CompletableDeferred

enum class RequestStatus {
  PENDING, EXECUTING, COMPLETED, CANCELLED;

  val isPending get() = this == PENDING
  val isExecuting get() = this == EXECUTING
}

/** A request to the backend; the executor gives it its id and status. */
abstract class FrontendAsyncRequest {
  /**
   * -1 until the executor gives an id.
   */
  var id: Long = -1
  var retryCounter = 0
  private val done = CompletableDeferred<Unit>()

  /**
   * The first terminal status decides how await ends; a later one has no effect on it.
   */
  var status: RequestStatus = RequestStatus.PENDING
    set(value) {
      field = value
      if (value == RequestStatus.COMPLETED) done.complete(Unit)
      if (value == RequestStatus.CANCELLED) done.cancel()
    }

  abstract fun createModel(): RdRequest

  abstract fun undo(context: FrontendRebaseSession)

  abstract fun redo(context: FrontendRebaseSession)

  /**
   * By default no backend patch conflicts.
   */
  open fun conflictWith(patch: RdPatch): Boolean = false

  /** Returns once the request is completed; throws a CancellationException once it is cancelled. */
  suspend fun await() = done.await()
}

/** A request whose change [patch] is already applied to the local documents. */
abstract class FrontendAsyncRequestWithImmediateResult(private val session: ClientAppSession, val patch: RdPatch?) : FrontendAsyncRequest() {
  /** A physical undo reverts [patch] in the documents; a virtual one changes no text. */
  fun undo(context: FrontendRebaseSession, virtually: Boolean) {
    if (!virtually && patch != null) {
      // Reverted last change first, old and new swapped: for [insert "a" at 0, insert "b" at 1]
      // "b" is removed before "a".
      FrontendAsyncRequestExecutorHelper.applyChanges(session, patch.changes.asReversed().map { it.copy(oldText = it.newText, newText = it.oldText) })
    }
  }

  fun redo(context: FrontendRebaseSession, virtually: Boolean) {
    // Reapplied in the original order.
    if (!virtually && patch != null) FrontendAsyncRequestExecutorHelper.applyChanges(session, patch.changes)
  }

  override fun undo(context: FrontendRebaseSession) = undo(context, false)

  override fun redo(context: FrontendRebaseSession) = redo(context, false)

  /** A backend patch conflicts when it changes a document that [patch] changes. */
  override fun conflictWith(patch: RdPatch): Boolean {
    // Compared by document only, not by offsets; a request without a patch conflicts with nothing.
    val documents = this.patch?.changes.orEmpty().map { it.documentId }
    return patch.changes.any { it.documentId in documents }
  }
}
