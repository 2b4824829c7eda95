// Stand-in for the IDE platform's EDT coroutine dispatcher and write-intent action (the host
// gives the real ones). The EDT is the AWT event dispatch thread, which runs headless too.
package com.intellij.openapi.application

import com.intellij.util.concurrency.ThreadingAssertions
import java.awt.EventQueue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

private object EdtDispatcher : CoroutineDispatcher() {
  override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher

/**
 * In this stub it only asserts access and runs the action, unlike the platform, which acquires the
 * write-intent lock itself.
 */
fun <T> writeIntentReadAction(action: () -> T): T {
  ThreadingAssertions.assertWriteIntentReadAccess()
  return action()
}
