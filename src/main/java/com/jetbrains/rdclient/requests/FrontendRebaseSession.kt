/*
 * Counts the edits made to documents while backend changes are processed. The executor registers
 * one instance as a document listener around each change. Every documentChanged call raises the
 * conflict tracker's change count and records the document with the caret tracker, so both
 * trackers describe that one change when it ends.
 */
package com.jetbrains.rdclient.requests

import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.document.DocumentSynchronizerListeners
import com.jetbrains.rd.tracing.SyncEventsLogger
import com.jetbrains.rdclient.diagnostics.CaretMovementTracker
import com.jetbrains.rdclient.diagnostics.ConflictTracker

/** The context of undo, redo and apply while backend changes are processed; it tracks the documents they change. */
class FrontendRebaseSession private constructor(
  val type: SyncEventsLogger.RebaseSessionType,
  private val conflictTracker: ConflictTracker,
  private val caretTracker: CaretMovementTracker,
) : DocumentSynchronizerListeners.Listener {
  override fun documentChanged(document: Document) {
    conflictTracker.changes++
    caretTracker.documents += document
  }

  companion object {
    /**
     * The only way to build an instance. The caller supplies both trackers and keeps them, so it
     * can report on them after the listener is removed.
     */
    fun createEmpty(type: SyncEventsLogger.RebaseSessionType, conflictTracker: ConflictTracker, caretTracker: CaretMovementTracker) =
      FrontendRebaseSession(type, conflictTracker, caretTracker)
  }
}
