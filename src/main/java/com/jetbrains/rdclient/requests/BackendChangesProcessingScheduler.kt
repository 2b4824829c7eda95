/*
 * Each schedule call queues its item and launches a coroutine. Under the mutex, that coroutine
 * drains everything pending into one queue for mergeAndSynchronize. Because runs never overlap and
 * each drains the whole queue, one run can take items from several calls, and later runs then find
 * nothing and skip. The ids are only logged.
 */
package com.jetbrains.rdclient.requests

import com.intellij.openapi.diagnostic.trace
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Hands the changes from the backend, in arrival order, to [mergeAndSynchronize] on [scope], one run at a time. */
class BackendChangesProcessingScheduler<T>(
  private val scope: CoroutineScope,
  private val mergeAndSynchronize: suspend (ArrayDeque<T>) -> Unit,
) {
  private val pending = ConcurrentLinkedQueue<T>()
  private val running = Mutex()

  fun schedule(item: T, ids: Set<String>) {
    logger.trace { "Scheduling $item for items $ids" }
    pending += item
    scope.launch {
      running.withLock {
        val queue = ArrayDeque<T>()
        // For example, if three items are scheduled before the first coroutine takes the lock,
        // that run gets all three in order. The other two runs get an empty queue.
        while (true) queue += pending.poll() ?: break
        if (queue.isNotEmpty()) mergeAndSynchronize(queue)
      }
    }
  }
}
