/*
 * Per-session service that takes frontend asynchronous requests and forwards submission, queue
 * inspection and patch-engine synchronization to an implementation picked once, on first use, from
 * the new-executor setting. When the request-response model extension appears for a session, a
 * listener readies document protocol subscriptions and binds that session's implementation to the
 * model. Callers can submit and await one request, or wait for every speculative request that
 * carries a patch and is still running. Test hooks read and write state held by the shared helper
 * rather than this instance. Top-level helpers add limits, a logger and a modal recovery dialog
 * shown on the EDT.
 */
package com.jetbrains.rdclient.requests

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.platform.ide.progress.ModalTaskOwner
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.ide.model.DocumentsOperationModel
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RequestResponseModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.AppExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.patches.isPatchEngineNewAsyncRequestExecutorEnabled
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.TestOnly

/**
 * Service responsible for executing asynchronous requests from frontend side.
 */
open class FrontendAsyncRequestExecutor(
  val session: ClientAppSession,
  val scope: CoroutineScope,
) : LifetimedService() {

  // The implementation is chosen on first use depending on the patch engine setting
  protected open val impl: FrontendAsyncRequestExecutorImpl by lazy {
    // Evaluated once by lazy, so changing the setting later does not swap this service's
    // implementation; only the new implementation receives the coroutine scope.
    if (isPatchEngineNewAsyncRequestExecutorEnabled()) {
      FrontendAsyncRequestExecutorNew(session, scope)
    } else {
      FrontendAsyncRequestExecutorOld(session)
    }
  }

  /**
   * Open hook whose default answers false for any request and retry response; a subclass overrides
   * retry to answer otherwise.
   */
  open class RetryCustomizer {
    open fun retry(request: FrontendAsyncRequest, response: RdRetryResponse): Boolean = false
  }

  /**
   * The property stores nothing itself: both accessors go to the helper, so a listener set through
   * one executor is seen through any other that uses the same helper.
   */
  @get:TestOnly
  @set:TestOnly
  var rebaseListener: RebaseListener?
    get() = FrontendAsyncRequestExecutorHelper.rebaseListener
    set(value) {
      FrontendAsyncRequestExecutorHelper.rebaseListener = value
    }

  /**
   * Passes the check and its lifetime straight to the helper's forced-rebase hook.
   */
  @TestOnly
  fun withForceRebase(lifetime: Lifetime, check: (FrontendAsyncRequest, RdPatch) -> Boolean) {
    FrontendAsyncRequestExecutorHelper.withForceRebase(lifetime, check)
  }

  /**
   * Called when the [RequestResponseModel] extension is created for a session.
   * Binds the executor implementation of that session to the model.
   */
  class MyModelListener : AppExtListener<DocumentsOperationModel, RequestResponseModel> {
    /**
     * Protocol subscriptions are ensured before binding, and getInstance resolves the executor of
     * the same session the extension was created for, bound for the extension's lifetime.
     */
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, parent: DocumentsOperationModel, model: RequestResponseModel) {
      FrontendDocumentHost.getInstance(session).ensureProtocolSubscriptionsReady()
      getInstance(session).impl.bindWithModel(lifetime, model)
    }
  }

  /**
   * Takes one snapshot of the queue, keeps immediate-result requests that have a patch and are
   * executing or pending, and awaits them one at a time in queue order; requests queued after the
   * snapshot are not waited for. Because requestQueueItems requires the EDT, this must be called
   * from an EDT context.
   */
  suspend fun awaitSpeculativeRequests() {
    if (logger.isTraceEnabled) logger.trace("Start awaiting completion of speculative requests...")
    requestQueueItems()
      .asSequence()
      .mapNotNull { it as? FrontendAsyncRequestWithImmediateResult }
      .filter { it.patch != null }
      .filter { it.status.isExecuting || it.status.isPending }
      .forEach {
        // A cancelled request ends the wait for that request only; the loop goes on to the rest.
        // The caller's own cancellation is rethrown.
        try {
          if (logger.isTraceEnabled) logger.trace("Awaiting $it...")
          it.await()
          if (logger.isTraceEnabled) logger.trace("Request awaiting completed for $it")
        }
        catch (e: CancellationException) {
          currentCoroutineContext().ensureActive()
          if (logger.isTraceEnabled) logger.trace("Request $it was cancelled")
        }
      }
  }

  /**
   * Both members read the implementation on every call, so they reflect whichever executor the
   * lazy choice produced.
   */
  @RequiresEdt
  fun requestQueueItems(): List<FrontendAsyncRequest> = impl.requestQueueItems()
  val lastQueuedRequest get(): Long = impl.getLastQueuedRequest()

  @Suppress("HardCodedStringLiteral")
  @TestOnly
  fun ensureRequestQueueEmpty() {
    // Kotlin's assert only fires when JVM assertions are enabled; its message gives the queue size
    // and each item's printToString form, one per line.
    val requestQueue =  impl.requestQueueItems()
    assert(requestQueue.isEmpty()) {
      "Pending Requests in the queue: ${requestQueue.size}.\n${requestQueue.joinToString(separator = "\n") { it.printToString() }}"
      }
  }


  /**
   * submitRequest does not suspend, so the request is queued before any wait starts, even if the
   * caller is then cancelled while awaiting.
   */
  suspend fun executeRequest(request: FrontendAsyncRequest) {
    submitRequest(request)
    request.await()
  }

  fun submitRequest(request: FrontendAsyncRequest) {
    impl.submitRequest(request)
  }

  @TestOnly
 fun isRequestQueueEmpty(): Boolean = impl.isRequestQueueEmpty()

  /**
   * Allows to run some code synchronized with the patch engine operations.
   */
  @ApiStatus.Internal
  @DelicateCoroutinesApi
  suspend fun synchronizeWithPatchEngine(action: suspend CoroutineScope.() -> Unit) {
    // How action is ordered against patch operations is left entirely to the implementation.
    impl.synchronizeWithPatchEngine(action)
  }

  @TestOnly
  interface RebaseListener {
    fun redo()
    fun undo(request: FrontendAsyncRequest)
  }
  companion object {
    /**
     * The service is looked up per ClientAppSession, so each session has its own executor and
     * implementation.
     */
    fun getInstance(session: ClientAppSession): FrontendAsyncRequestExecutor = session.service()

    @Deprecated("Use an overload with client app session")
    @ApiStatus.ScheduledForRemoval
    @ApiStatus.Internal
    fun getInstance(project: Project): FrontendAsyncRequestExecutor = getInstance(project.getFrontendProjectSession().appSession)
  }
}

/**
 * Module-wide limits shared by the implementations in this package.
 */
internal const val MAX_RETRY_TRIALS = 1
internal const val MAX_BATCH_SIZE = 10

internal suspend fun FrontendAsyncRequestExecutorImpl.recoverWithModalDialog(
  session: ClientAppSession,
  reason: Throwable,
  pendingRequests: () -> List<FrontendAsyncRequest>,
  clearQueue: () -> Unit,
) {
  // Parents the dialog on the focused component when one exists, otherwise lets ModalTaskOwner
  // guess an owner.
  val dialogOwner = IdeFocusManager.getGlobalInstance().focusOwner?.let { ModalTaskOwner.component(it) } ?: ModalTaskOwner.guess()
  // coroutineScope returns only after the dialog coroutine finishes, and UNDISPATCHED runs that
  // coroutine in the current thread until its first suspension.
  coroutineScope {
    launch(Dispatchers.EDT, CoroutineStart.UNDISPATCHED) {
      showRecoveryDialog(dialogOwner, pendingRequests, reason, clearQueue, this@recoverWithModalDialog, session)
    }
  }
}

/**
 * Module-wide logger named after the executor class; the trace calls above check isTraceEnabled
 * first so messages are not built when tracing is off.
 */
internal val logger: Logger = Logger.getInstance(FrontendAsyncRequestExecutor::class.java)
