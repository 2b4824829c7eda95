// Stand-in for the IDE platform's modal progress dialog (the host gives the real one): with no
// screen it shows its title in the log while the action runs.
package com.intellij.platform.ide.progress

import com.intellij.openapi.diagnostic.logger
import java.awt.Component
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

class ModalTaskOwner private constructor(val component: Component?) {
  companion object {
    fun component(component: Component) = ModalTaskOwner(component)

    fun guess() = ModalTaskOwner(null)
  }
}

suspend fun <T> withModalProgress(owner: ModalTaskOwner, title: String, action: suspend CoroutineScope.() -> T): T {
  logger<ModalTaskOwner>().warn("Modal dialog over ${owner.component ?: "the focused window"}: $title")
  return coroutineScope(action)
}
