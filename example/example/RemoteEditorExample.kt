// The example plays the host and the backend: it opens a client session on the stand-in
// platform, connects the protocol, opens one document in a text control, and answers requests
// from its own copy of the text.
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.codeInsight.lookup.impl.LookupManagerImpl
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.EdtScheduler
import com.intellij.psi.PsiFile
import com.intellij.remoteDev.tracing.getCurrentTime
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.CustomLookupModel
import com.jetbrains.rd.ide.model.RdDocument
import com.jetbrains.rd.ide.model.RdItemVersion
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdRequestHolder
import com.jetbrains.rd.ide.model.RdResponses
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.RdTextChange
import com.jetbrains.rd.ide.model.RequestResponseModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.lookupModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.client.connect
import com.jetbrains.rdclient.completion.CustomLookupHost
import com.jetbrains.rdclient.document.EditorSynchronizer
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rdclient.requests.FrontendAsyncRequestWithImmediateResult
import java.awt.EventQueue

/**
 * Item id of the one document. It is used for the opened document, its text control id and every
 * typed RdTextChange. FrontendDocumentHost keys its documents by this id.
 */
const val DOC = "main.kt"

/** The request model of a typed text. */
data class RdTypeText(val change: RdTextChange) : RdRequest()

/** Text typed into the document; the caller has inserted it already. */
class TypeRequest(session: ClientAppSession, val change: RdTextChange) : FrontendAsyncRequestWithImmediateResult(session, RdPatch(listOf(change))) {
  /**
   * Backend.answer casts the request back to RdTypeText to read this change.
   */
  override fun createModel() = RdTypeText(change)
  override fun toString() = "TypeRequest#$id(${change.newText})"
}

/**
 * edt runs action on the EDT and blocks the calling thread until it has finished.
 * EventQueue.invokeAndWait throws an Error when it is called on the EDT itself, so edt is only
 * called from main here.
 */
fun <T> edt(action: () -> T): T {
  var result: Result<T>? = null
  // runCatching catches any exception inside the EDT call. getOrThrow then rethrows it in main.
  // The `!!` cannot fail because invokeAndWait returns only after the runnable has set result.
  EventQueue.invokeAndWait { result = runCatching(action) }
  return result!!.getOrThrow()
}

/** Lets what is queued on the EDT run, the work it queues in turn included. */
fun flushEdt() = repeat(10) { EventQueue.invokeAndWait {} }

/** The backend: it applies each typed text to its copy, closing a typed parenthesis, and answers with what it did. */
class Backend(private val model: RequestResponseModel, lifetime: LifetimeDefinition, var text: String) {
  /**
   * Backend version of DOC. Each apply expects the current value and announces the next, so the
   * first patch goes from 0 to 1 and the second from 1 to 2.
   */
  private var version = 0L

  init {
    // Each request of a batch is answered in its own invokeLater. Answers therefore follow the
    // arrival order and run only after the EDT work already queued.
    model.requestsWithTime.advise(lifetime) { requests -> requests.requests.forEach { EventQueue.invokeLater { answer(it) } } }
  }

  private fun answer(holder: RdRequestHolder) {
    // Any request type other than RdTypeText fails here with a ClassCastException.
    val change = (holder.request as RdTypeText).change
    // A typed "(" comes back as "()". Typing "(" at 13 yields the backend change ("", "()") at 13,
    // which differs from the local patch ("", "(").
    val done = if (change.newText == "(") change.copy(newText = "()") else change
    model.responsesWithTime.fire(RdResponses(listOf(RdSuccessResponse(holder.id, apply(done))), getCurrentTime()))
  }

  fun apply(change: RdTextChange): RdPatch {
    // Replaces oldText.length characters at offset. With empty oldText this is an insert. For
    // example, "x" at 12 turns "fun main() {}" into "fun main() {x}".
    text = text.replaceRange(change.offset, change.offset + change.oldText.length, change.newText)
    // Expected version is the value before the change and updated is the incremented one, so
    // consecutive patches form a chain.
    return RdPatch(listOf(change), listOf(RdItemVersion(change.documentId, version)), listOf(RdItemVersion(change.documentId, ++version)))
  }
}

fun main() {
  val lifetime = LifetimeDefinition()
  val session = ClientAppSessionImpl(ClientId.current)
  val protocol = Protocol("example", EdtScheduler, lifetime)
  // connect stores the protocol on the session. getProtocol, which FrontendDocumentHost uses,
  // fails with an error for sessions that were never connected.
  connect(session, protocol)
  val documentsModel = protocol.documentsOperationModel
  // The backend copy starts with the same text that is sent to the client as the opened document
  // next.
  val backend = Backend(documentsModel.requestResponseModel, lifetime, "fun main() {}")
  documentsModel.openedDocuments.fire(RdDocument(DOC, backend.text))
  // getValue throws NoSuchElementException if DOC was not recorded when openedDocuments fired.
  val document = FrontendDocumentHost.getInstance(session).documents.getValue(DOC)
  val project = Project("example")
  val editor = Editor(document, project)
  PsiFile(project, document, FileType("Kotlin"))
  val textControl = TextControlModel()
  // Registers editor under TextControlId(DOC, "editor-1"). showLookup below passes the same id.
  EditorSynchronizer(editor, TextControlId(DOC, "editor-1"), textControl, lifetime)
  val executor = FrontendAsyncRequestExecutor.getInstance(session)
  val requests = mutableListOf<TypeRequest>()
  // Prints the client document text and each submitted request with its current status.
  fun show(step: String) = println("$step\n  text: ${document.text}\n  requests: ${requests.joinToString { "$it ${it.status}" }}")

  // The text is inserted locally before the request is submitted, as TypeRequest requires. The
  // backend receives a change with empty oldText at the same offset.
  fun type(offset: Int, text: String) = edt {
    val request = TypeRequest(session, RdTextChange(DOC, offset, "", text))
    document.replaceString(offset, offset, text)
    executor.submitRequest(request)
    requests += request
    show("typed '$text' at $offset")
  }

  type(12, "x") // held: the backend is not bound yet
  edt { documentsModel.requestResponseModel.backendBound.fire(Unit) }
  // flushEdt lets the invokeLater answers and the responses they fire run before the text is
  // printed.
  flushEdt()
  show("backend bound; it answered the same way")
  type(13, "(")
  flushEdt()
  show("backend answered '()': rebased onto its answer")
  // After "x" and "(" the backend is at version 2. This patch expects 2, brings 3, and inserts at
  // offset 0, so every later offset shifts by the length of the inserted line.
  edt { documentsModel.requestResponseModel.backendPatches.fire(backend.apply(RdTextChange(DOC, 0, "", "// edited on the backend\n"))) }
  flushEdt()
  show("backend patch applied")

  // Lookup id 1 is owned by this client's id. Its items are set on the model before the model
  // reaches the text control.
  val lookupModel = CustomLookupModel(1, ClientId.current.value)
  lookupModel.items.receive(listOf(CompletionItem(1, "println"), CompletionItem(2, "print")))
  // showLookup is called before customLookup receives the model, for the same text control as the
  // synchronizer.
  edt { CustomLookupHost.getInstance(session).showLookup(TextControlId(DOC, "editor-1"), 1) }
  edt { textControl.lookupModel.customLookup.receive(lookupModel) }
  // The `!!` fails if no lookup became active in the project after the model was received.
  val lookup = LookupManagerImpl.getInstance(project).activeLookup!!
  println("lookup shown with items ${lookup.items}, selected ${lookup.currentItem}")
  // The character goes to the local lookup. The next line reads the model's prefix property to
  // show what reached it.
  edt { lookup.typeChar('p') }
  println("typed 'p' into the lookup: prefix in the model '${lookupModel.prefix.value}'")
  // Clearing the property removes the model from the text control. The next line prints whether
  // the local lookup is still shown.
  edt { textControl.lookupModel.customLookup.receive(null) }
  println("model set to null: lookup shown ${lookup.isShown}")
  show("done")
  // Terminating the lifetime ends the advices and the editor's text control registration before
  // the session is disposed.
  lifetime.terminate()
  session.dispose()
}
