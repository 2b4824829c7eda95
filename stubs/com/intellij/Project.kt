// Stand-in for the IDE platform's project (the host gives the real one).
package com.intellij.openapi.project

import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.ConcurrentHashMap

class Project(val name: String) : UserDataHolderBase() {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  internal fun <T : Any> service(serviceClass: Class<T>, create: () -> T): T =
    serviceClass.cast(services.computeIfAbsent(serviceClass) { create() })

  override fun toString() = "Project($name)"
}
