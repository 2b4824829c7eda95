// Stand-in for the IDE platform's user data and disposal tree (the host gives the real ones).
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.concurrent.ConcurrentHashMap

class Key<T>(private val name: String) {
  override fun toString() = name

  companion object {
    fun <T> create(name: String) = Key<T>(name)
  }
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
  private val data = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = data[key] as T?

  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) data.remove(key) else data[key] = value
  }
}

/** Disposes a parent after its children, the newest child first. */
object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()

  fun register(parent: Disposable, child: Disposable) = synchronized(this) {
    children.getOrPut(parent) { mutableListOf() } += child
  }

  fun dispose(disposable: Disposable) {
    // Unlike the platform, a child disposed alone stays under its parent and is disposed again
    // with it.
    synchronized(this) { children.remove(disposable) }.orEmpty().asReversed().forEach(::dispose)
    disposable.dispose()
  }
}
