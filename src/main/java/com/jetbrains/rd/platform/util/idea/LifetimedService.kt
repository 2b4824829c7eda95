package com.jetbrains.rd.platform.util.idea

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** A service whose [serviceLifetime] ends when the service is disposed. */
abstract class LifetimedService : Disposable {
  private val lifetimeDefinition = LifetimeDefinition()
  /**
   * Exposed as Lifetime only, so users of the service cannot terminate it.
   */
  val serviceLifetime: Lifetime get() = lifetimeDefinition

  /**
   * Everything advised on serviceLifetime ends here.
   */
  override fun dispose() = lifetimeDefinition.terminate()
}
