/*
 * Sets up a client session wired to an in-process protocol on which each test plays the backend.
 * It opens one document 'abc', records every request batch the frontend fires in sent, and
 * collects every log record in logs. Helpers run typing on the EDT, bind the backend and fire
 * responses, flushing the EDT so their effects are visible when they return. dispose ends the
 * lifetime and the session after each test.
 */
package com.jetbrains.rdclient

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.rd.EdtScheduler
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.RdDocument
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdRequests
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdResponses
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.RdTextChange
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.client.connect
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import example.DOC
import example.TypeRequest
import example.edt
import example.flushEdt
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.junit.jupiter.api.AfterEach

/** A client session connected to a backend that the test plays; the document reads "abc". */
open class SessionFixture(newExecutor: Boolean = true) {
  val lifetime = LifetimeDefinition()
  val session = ClientAppSessionImpl(ClientId.current)
  val protocol = Protocol("test", EdtScheduler, lifetime)
  val sent = mutableListOf<RdRequests>()
  val logs = mutableListOf<LogRecord>()
  private val logHandler = object : Handler() {
    override fun publish(record: LogRecord) = synchronized(logs) { logs += record }
    override fun flush() {}
    override fun close() {}
  }

  init {
    // The property is set only for the duration of connect and cleared right after, so it does not
    // stay set for later fixtures.
    System.setProperty("rdclient.patchEngine.newAsyncRequestExecutor", "$newExecutor")
    connect(session, protocol)
    System.clearProperty("rdclient.patchEngine.newAsyncRequestExecutor")
    // Attached to the root logger, so records from any logger reach logs. dispose removes it
    // again.
    Logger.getLogger("").addHandler(logHandler)
  }

  val model = protocol.documentsOperationModel.requestResponseModel.also { model ->
    model.requestsWithTime.advise(lifetime) { sent += it }
    // Opening DOC with the text 'abc' creates the frontend document looked up below.
    protocol.documentsOperationModel.openedDocuments.fire(RdDocument(DOC, "abc"))
  }
  val document = FrontendDocumentHost.getInstance(session).documents.getValue(DOC)
  val executor = FrontendAsyncRequestExecutor.getInstance(session)

  @AfterEach
  fun dispose() {
    Logger.getLogger("").removeHandler(logHandler)
    lifetime.terminate()
    session.dispose()
  }

  /**
   * Fires backendBound, which lets the executor send requests that were queued before it.
   */
  fun bind() = edt { model.backendBound.fire(Unit) }

  /**
   * Edits the document first and then submits a request carrying the same change, as typing would.
   * Offsets refer to the current text.
   */
  fun type(offset: Int, text: String) = edt {
    document.replaceString(offset, offset, text)
    TypeRequest(session, RdTextChange(DOC, offset, "", text)).also(executor::submitRequest)
  }

  fun respond(response: RdResponse) {
    edt { model.responsesWithTime.fire(RdResponses(listOf(response), 0)) }
    // Flushes the EDT so that work queued by the response is done before the caller checks the
    // results.
    flushEdt()
  }

  /**
   * By default the answer repeats the request's own change, so the backend agrees with the
   * frontend.
   */
  fun answer(request: TypeRequest, vararg changes: RdTextChange = arrayOf(request.change)) =
    respond(RdSuccessResponse(request.id, RdPatch(changes.toList())))
}
