package com.jetbrains.rdclient.requests

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.platform.ide.progress.ModalTaskOwner
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * A failed request is retried at most once.
 */
internal const val MAX_RETRY_TRIALS = 1
internal const val MAX_BATCH_SIZE = 10

internal suspend fun FrontendAsyncRequestExecutorImpl.recoverWithModalDialog(
  session: ClientAppSession,
  reason: Throwable,
  pendingRequests: () -> List<FrontendAsyncRequest>,
  clearQueue: () -> Unit,
) {
  // Uses the focused component as dialog owner, or a guessed owner if nothing has focus.
  val dialogOwner = IdeFocusManager.getGlobalInstance().focusOwner?.let { ModalTaskOwner.component(it) } ?: ModalTaskOwner.guess()
  coroutineScope {
    // Starts undispatched, so it runs at once when already on the EDT; coroutineScope does not
    // return until the dialog coroutine finishes.
    launch(Dispatchers.EDT, CoroutineStart.UNDISPATCHED) {
      showRecoveryDialog(dialogOwner, pendingRequests, reason, clearQueue, this@recoverWithModalDialog, session)
    }
  }
}

internal val logger: Logger = Logger.getInstance(FrontendAsyncRequestExecutor::class.java)
