// Stand-in for the IDE platform's cancellation helpers (the host gives the real ones). This
// platform never cancels a computation by itself, so a non-cancelable section just runs.
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

class ProcessCanceledException : RuntimeException()

object Cancellation {
  fun <T> executeInNonCancelableSection(action: () -> T): T = action()
}

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)
