package com.jetbrains.rdclient.diagnostics

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.Document
import com.jetbrains.rd.tracing.SyncEventsLogger

/**
 * One logger, named after ConflictTracker, shared by both trackers.
 */
private val logger = logger<ConflictTracker>()

/** Counts the document changes of one rebase session. */
class ConflictTracker(private val type: SyncEventsLogger.RebaseSessionType) {
  var changes = 0

  // The message is built only when trace is enabled.
  fun reportSummary() = logger.trace { "$type rebase session: $changes document changes" }
}

/** Collects the documents whose carets a rebase session may have moved. */
class CaretMovementTracker {
  /**
   * Holds each document once, in the order added.
   */
  val documents = LinkedHashSet<Document>()

  fun reportAllMovements(tracker: ConflictTracker) {
    // Nothing is logged when no document was collected.
    if (documents.isNotEmpty()) logger.trace { "Carets may have moved in ${documents.size} documents over ${tracker.changes} changes" }
  }
}
