// Stand-in for the rd library's reactive model members (the real library is the maker's).
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.threading.IScheduler
import com.jetbrains.rd.util.threading.SynchronousScheduler
import java.util.concurrent.CopyOnWriteArrayList

abstract class RdReactiveBase<T> : ISource<T> {
  protected val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers += handler
    lifetime.onTermination { handlers -= handler }
  }
}

class RdSignal<T> : RdReactiveBase<T>() {
  private var scheduler: IScheduler = SynchronousScheduler

  fun setScheduler(scheduler: IScheduler) {
    this.scheduler = scheduler
  }

  fun fire(value: T) = scheduler.queue { handlers.forEach { it(value) } }
}

/** Notifies on change and, like every property, at once on advise. */
open class RdProperty<T>(initial: T) : RdReactiveBase<T>() {
  /** True while a change made on this side is being delivered. */
  var isLocalChange = false
    private set

  private var current = initial

  var value: T
    get() = current
    set(value) = change(value, true)

  fun set(value: T) {
    this.value = value
  }

  /** A value that arrives from the other side of the protocol. */
  fun receive(value: T) = change(value, false)

  private fun change(newValue: T, local: Boolean) {
    if (current == newValue) return
    current = newValue
    val wasLocal = isLocalChange
    isLocalChange = local
    try {
      handlers.forEach { it(newValue) }
    }
    finally {
      isLocalChange = wasLocal
    }
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    super.advise(lifetime, handler)
    handler(value)
  }
}

/**
 * Advising calls the handler with null while unset, where rd's optional property waits for a
 * value.
 */
class RdOptProperty<T : Any> : RdProperty<T?>(null) {
  val valueOrNull: T? get() = value
}

class RdCall<TReq, TRes> {
  private var handler: ((TReq) -> TRes)? = null

  fun set(handler: (TReq) -> TRes) {
    this.handler = handler
  }

  suspend fun startSuspending(request: TReq): TRes = (handler ?: error("No handler for the call")).invoke(request)
}
