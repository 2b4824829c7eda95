package com.jetbrains.rd.protocol

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.util.lifetime.Lifetime
import java.lang.reflect.ParameterizedType

/** Hears that a session's model extension [M] of [P] is created. */
interface AppExtListener<P : Any, M : Any> {
  fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, parent: P, model: M)

  companion object {
    private val EP_NAME = ExtensionPointName<AppExtListener<*, *>>("com.intellij.appExtListener")

    /** Calls each registered listener whose model type is that of [model]. */
    @Suppress("UNCHECKED_CAST")
    fun <P : Any, M : Any> extensionCreated(lifetime: Lifetime, session: ClientAppSession, parent: P, model: M) {
      for (listener in EP_NAME.extensionList) {
        // genericInterfaces lists only interfaces the listener's own class declares, so single()
        // throws for one that inherits AppExtListener.
        val type = listener.javaClass.genericInterfaces.filterIsInstance<ParameterizedType>().single { it.rawType == AppExtListener::class.java }
        // Argument 1 is M; the exact class must match, so a subclass model is skipped. The match
        // makes the unchecked cast hold.
        if (type.actualTypeArguments[1] == model.javaClass) (listener as AppExtListener<P, M>).extensionCreated(lifetime, session, parent, model)
      }
    }
  }
}
