package com.jetbrains.rdclient.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.platform.ide.progress.ModalTaskOwner
import com.intellij.platform.ide.progress.withModalProgress

/** Tells the user that synchronisation failed and which requests are dropped, then cancels them and clears the queue. */
internal suspend fun showRecoveryDialog(
  owner: ModalTaskOwner,
  pendingRequests: () -> List<FrontendAsyncRequest>,
  reason: Throwable,
  clearQueue: () -> Unit,
  executor: FrontendAsyncRequestExecutorImpl,
  session: ClientAppSession,
) {
  // Read once, so the message shows the same requests that are cancelled below, even if the queue
  // changes meanwhile.
  val requests = pendingRequests()
  // The backend may still answer while the dialog is open.
  executor.allowPumpProtocolUnderCurrentModality()
  withModalProgress(owner, "Synchronization of ${session.clientId.value} with the backend failed: $reason. Dropped requests: $requests") {
    // Statuses are set before the queue is cleared, while the list still holds these requests.
    requests.forEach { it.status = RequestStatus.CANCELLED }
    clearQueue()
  }
}
