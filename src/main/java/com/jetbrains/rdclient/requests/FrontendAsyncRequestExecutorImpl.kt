/*
 * Contract the executor implementations fulfil: binding to the request-response model, queue
 * inspection, request submission, synchronization with the patch engine, and allowing protocol
 * pumping under the current modality.
 */
package com.jetbrains.rdclient.requests

import com.jetbrains.rd.ide.model.RequestResponseModel
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.TestOnly

interface FrontendAsyncRequestExecutorImpl {
  fun bindWithModel(lifetime: Lifetime, model: RequestResponseModel)

  fun requestQueueItems(): List<FrontendAsyncRequest>
  fun getLastQueuedRequest(): Long
  fun submitRequest(request: FrontendAsyncRequest)

  @TestOnly
  fun isRequestQueueEmpty(): Boolean

  suspend fun synchronizeWithPatchEngine(action: suspend CoroutineScope.() -> Unit)
  fun allowPumpProtocolUnderCurrentModality()
}
