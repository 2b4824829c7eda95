/*
 * Per-session service that passes each document change to its listeners. applyChanges in
 * FrontendAsyncRequestExecutorHelper calls documentChanged after each change it replaces.
 * Listeners sit in a CopyOnWriteArrayList, so adding or removing one during a dispatch leaves the
 * running loop untouched.
 */
package com.jetbrains.rd.ide.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import java.util.concurrent.CopyOnWriteArrayList

/** Hears of each document change that the synchronizer makes in a session. */
class DocumentSynchronizerListeners {
  fun interface Listener {
    fun documentChanged(document: Document)
  }

  private val listeners = CopyOnWriteArrayList<Listener>()

  fun addListener(listener: Listener) {
    listeners += listener
  }

  fun removeListener(listener: Listener) {
    listeners -= listener
  }

  /**
   * Called once per applied change, so a patch of three changes notifies three times. A listener
   * added twice is called twice.
   */
  fun documentChanged(document: Document) = listeners.forEach { it.documentChanged(document) }

  companion object {
    fun getInstance(session: ClientAppSession): DocumentSynchronizerListeners = session.service()
  }
}
