// Stand-in for the rd protocol (the real library is the maker's). There is no wire: both sides
// share the model objects, and what the backend sends it fires or receives on them directly.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.IScheduler
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

open class RdBindableBase {
  private val extensions = ConcurrentHashMap<KClass<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T = extensions.computeIfAbsent(clazz) { create() } as T
}

/** [scheduler] is the thread on which the protocol delivers what the backend sends. */
class Protocol(val name: String, val scheduler: IScheduler, val lifetime: Lifetime) : RdBindableBase()
