// Stand-in for the IDE platform's threading assertions (the host gives the real ones). This
// platform has no read/write lock: write-intent access is held by the EDT.
package com.intellij.util.concurrency

import java.awt.EventQueue

object ThreadingAssertions {
  fun assertEventDispatchThread() = check(EventQueue.isDispatchThread()) { "Access is allowed from the EDT only" }

  fun assertWriteIntentReadAccess() = assertEventDispatchThread()
}
