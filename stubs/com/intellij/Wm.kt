// Stand-in for the IDE platform's focus manager (the host gives the real one).
package com.intellij.openapi.wm

import java.awt.Component
import java.awt.KeyboardFocusManager

class IdeFocusManager private constructor() {
  val focusOwner: Component? get() = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner

  companion object {
    private val instance = IdeFocusManager()

    fun getGlobalInstance() = instance
  }
}
