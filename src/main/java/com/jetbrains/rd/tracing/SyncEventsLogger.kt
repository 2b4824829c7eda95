/*
 * Names the kinds of rebase session. ConflictTracker labels its summary with one of them.
 */
package com.jetbrains.rd.tracing

object SyncEventsLogger {
  enum class RebaseSessionType { BACKEND_CHANGE }
}
