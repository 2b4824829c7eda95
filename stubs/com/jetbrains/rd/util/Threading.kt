// Stand-in for the rd library's schedulers (the real library is the maker's).
package com.jetbrains.rd.util.threading

interface IScheduler {
  fun queue(action: () -> Unit)
}

object SynchronousScheduler : IScheduler {
  override fun queue(action: () -> Unit) = action()
}
