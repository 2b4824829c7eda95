// Stand-in for the IDE platform's client sessions (the host gives the real ones): a session
// creates the services that the descriptor names on first request, handing a constructor the
// session and a coroutine scope of its own, and disposes them with itself.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.platform.util.coroutines.childScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

interface ClientSession : UserDataHolder, Disposable {
  val clientId: ClientId

  fun <T : Any> getService(serviceClass: Class<T>): T?
}

interface ClientAppSession : ClientSession

class ClientAppSessionImpl(override val clientId: ClientId) : UserDataHolderBase(), ClientAppSession {
  private val scope = CoroutineScope(SupervisorJob())
  private val services = LinkedHashMap<Class<*>, Any>()

  override fun <T : Any> getService(serviceClass: Class<T>): T? = synchronized(services) {
    if (serviceClass.name !in PluginDescriptor.values("clientAppService", "serviceImplementation")) return null
    serviceClass.cast(services.getOrPut(serviceClass) {
      val constructor = serviceClass.constructors.single()
      constructor.newInstance(*constructor.parameterTypes.map {
        if (it == CoroutineScope::class.java) scope.childScope(serviceClass.name) else this
      }.toTypedArray())
    })
  }

  override fun dispose() {
    val created = synchronized(services) { services.values.toList().also { services.clear() } }
    created.asReversed().filterIsInstance<Disposable>().forEach(Disposer::dispose)
    scope.cancel()
  }
}
