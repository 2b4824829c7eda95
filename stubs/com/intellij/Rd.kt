// Stand-in for the IDE platform's bridge to rd (the host gives the real one).
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.IScheduler
import java.awt.EventQueue

fun Disposable.defineNestedLifetime(): LifetimeDefinition = LifetimeDefinition().also { Disposer.register(this, it::terminate) }

/** The client's protocol scheduler: what the backend sends is handled on the EDT. */
object EdtScheduler : IScheduler {
  override fun queue(action: () -> Unit) = EventQueue.invokeLater(action)
}
