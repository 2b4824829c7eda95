// Stand-in for the rd library's lifetimes (the real library is the maker's): a lifetime runs its
// termination actions once, newest first, and ends its nested lifetimes with it.
package com.jetbrains.rd.util.lifetime

open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()

  @Volatile
  var isAlive = true
    private set

  fun onTermination(action: () -> Unit) {
    val alive = synchronized(actions) { isAlive.also { if (it) actions += action } }
    if (!alive) action()
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { onTermination(it::terminate) }

  protected fun terminateAll() {
    val toRun = synchronized(actions) {
      if (!isAlive) return
      isAlive = false
      actions.toList().asReversed().also { actions.clear() }
    }
    toRun.forEach { it() }
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() = terminateAll()
}
