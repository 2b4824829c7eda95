/*
 * Shared by the request executors of all sessions. It keeps per-session listeners and global
 * force-rebase checks, compares local with backend patches, and applies backend patches to a
 * session's documents. A patch is applied in two steps: first its text changes, each followed by a
 * DocumentSynchronizerListeners notice, then its updated versions into
 * FrontendDocumentHost.versions. Listeners and checks registered with a lifetime are removed when
 * that lifetime ends.
 */
package com.jetbrains.rdclient.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.trace
import com.jetbrains.rd.ide.document.DocumentSynchronizerListeners
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdTextChange
import com.jetbrains.rd.ide.requests.SpeculativelyEqualsResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.document.FrontendDocumentHost
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object FrontendAsyncRequestExecutorHelper {
  /** Hears what the executors of a session do with their requests. */
  interface Listener {
    fun requestSubmitted(request: FrontendAsyncRequest) {}
    fun requestsSent(requests: List<FrontendAsyncRequest>) {}
    fun requestCompleted(request: FrontendAsyncRequest, response: RdResponse) {}
    fun responsesExecuted(responses: List<RdResponse>) {}
    fun problemOccurred(error: Throwable) {}
  }

  @Volatile
  var rebaseListener: FrontendAsyncRequestExecutor.RebaseListener? = null
  /**
   * These checks apply to requests of every session, not to one.
   */
  private val forceRebaseChecks = CopyOnWriteArrayList<(FrontendAsyncRequest, RdPatch) -> Boolean>()
  private val listeners = ConcurrentHashMap<ClientAppSession, CopyOnWriteArrayList<Listener>>()

  fun addListener(session: ClientAppSession, lifetime: Lifetime, listener: Listener) {
    // Listeners are kept per session. fire reaches only the list of the session it is given.
    val sessionListeners = listeners.computeIfAbsent(session) { CopyOnWriteArrayList() }
    sessionListeners += listener
    // Termination removes one occurrence of this listener, leaving the session's other listeners.
    lifetime.onTermination { sessionListeners -= listener }
  }

  /** While [lifetime] lives, a request and backend patch that [check] accepts compare as Different. */
  fun withForceRebase(lifetime: Lifetime, check: (FrontendAsyncRequest, RdPatch) -> Boolean) {
    forceRebaseChecks += check
    lifetime.onTermination { forceRebaseChecks -= check }
  }

  /**
   * Equals when the backend made the very changes of [localPatch]; Equivalent, if [allowEquivalent],
   * when the changes differ only by unchanged text around them; Different otherwise.
   */
  fun speculativelyEquals(localPatch: RdPatch?, backendPatch: RdPatch?, request: FrontendAsyncRequest, allowEquivalent: Boolean): SpeculativelyEqualsResult {
    val local = localPatch?.changes.orEmpty()
    val backend = backendPatch?.changes.orEmpty()
    return when {
      // Force checks come first, so a matching check yields Different even for identical patches.
      // They run only when a backend patch exists.
      backendPatch != null && forceRebaseChecks.any { it(request, backendPatch) } -> SpeculativelyEqualsResult.Different
      // Compares document id, offset and both texts of each change in order. A null patch counts
      // as empty, so two null patches are Equals.
      local == backend -> SpeculativelyEqualsResult.Equals
      // Trimming drops the text both sides share. For example, ("ab" to "abc" at 5) trims to (""
      // to "c" at 7), which is Equivalent to a plain insert of "c" at 7.
      allowEquivalent && local.map { it.trimmed() } == backend.map { it.trimmed() } -> SpeculativelyEqualsResult.Equivalent
      else -> SpeculativelyEqualsResult.Different
    }
  }

  private fun RdTextChange.trimmed(): RdTextChange {
    val prefix = oldText.commonPrefixWith(newText).length
    // The suffix is measured on what remains after the prefix, so the two never overlap. For old
    // "aa" and new "aaa" the prefix is 2 and the suffix 0, giving an insert of "a" at offset+2.
    val suffix = oldText.drop(prefix).commonSuffixWith(newText.drop(prefix)).length
    return copy(offset = offset + prefix, oldText = oldText.substring(prefix, oldText.length - suffix), newText = newText.substring(prefix, newText.length - suffix))
  }

  /** Applies the text and the item versions of [patch]. */
  fun applyBackendPatch(patch: RdPatch, context: FrontendRebaseSession, request: FrontendAsyncRequest?, session: ClientAppSession) {
    // Text goes first and versions second. Both steps run on the same patch.
    applyBackendChangesOnly(patch, false, context, request, session)
    applyBackendFeaturesOnlyAndUpdate(patch, context, request, session)
  }

  /** Applies the text changes of [patch]; a virtual apply changes no text. */
  fun applyBackendChangesOnly(patch: RdPatch, virtually: Boolean, context: FrontendRebaseSession, request: FrontendAsyncRequest?, session: ClientAppSession) {
    logger.trace { "Applying $patch for $request in ${context.type}, virtually=$virtually" }
    // A virtual apply only logs and leaves the text alone. Versions are handled separately.
    if (!virtually) applyChanges(session, patch.changes)
  }

  /** Applies the rest of [patch]: the item versions it brings. */
  fun applyBackendFeaturesOnlyAndUpdate(patch: RdPatch, context: FrontendRebaseSession, request: FrontendAsyncRequest?, session: ClientAppSession) {
    val versions = FrontendDocumentHost.getInstance(session).versions
    // Each updated version overwrites the stored one for its id. Expected versions are not
    // compared here.
    patch.updatedItemVersions.forEach { versions[it.id] = it.version }
  }

  internal fun applyChanges(session: ClientAppSession, changes: List<RdTextChange>) {
    val documents = FrontendDocumentHost.getInstance(session).documents
    for (change in changes) {
      // An unknown id ends the loop with an error. Changes earlier in the list stay applied.
      val document = documents[change.documentId] ?: error("Unknown document ${change.documentId}")
      // Each offset refers to the text as left by the previous changes. oldText.length characters
      // are replaced without comparing them with oldText.
      document.replaceString(change.offset, change.offset + change.oldText.length, change.newText)
      DocumentSynchronizerListeners.getInstance(session).documentChanged(document)
    }
  }

  fun fireRequestSubmitted(session: ClientAppSession, request: FrontendAsyncRequest) = fire(session) { it.requestSubmitted(request) }

  fun fireRequestsSent(session: ClientAppSession, requests: List<FrontendAsyncRequest>) = fire(session) { it.requestsSent(requests) }

  fun fireRequestCompleted(session: ClientAppSession, request: FrontendAsyncRequest, response: RdResponse) =
    fire(session) { it.requestCompleted(request, response) }

  fun fireResponsesExecuted(session: ClientAppSession, responses: List<RdResponse>) = fire(session) { it.responsesExecuted(responses) }

  fun fireProblemOccurred(session: ClientAppSession, error: Throwable) = fire(session) { it.problemOccurred(error) }

  private fun fire(session: ClientAppSession, event: (Listener) -> Unit) {
    // A session without listeners gets nothing. An exception from one listener propagates and
    // skips the listeners after it.
    listeners[session]?.forEach(event)
  }
}
