// Stand-in for the IDE platform's promises (the host gives the real ones): only resolved ones.
package org.jetbrains.concurrency

interface Promise<T> {
  fun onSuccess(handler: (T) -> Unit): Promise<T>
}

object Promises {
  fun <T> resolvedPromise(value: T): Promise<T> = object : Promise<T> {
    override fun onSuccess(handler: (T) -> Unit) = also { handler(value) }
  }
}
