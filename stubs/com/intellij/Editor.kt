// Stand-in for the IDE platform's documents and editors (the host gives the real ones).
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

class Document(text: String) {
  var text = text
    private set

  /**
   * Unlike the platform's document, this needs no write action and fires no document events.
   */
  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    text = text.substring(0, startOffset) + s + text.substring(endOffset)
  }
}

class Editor(val document: Document, val project: Project?) : UserDataHolderBase() {
  val caretListeners = CopyOnWriteArrayList<() -> Unit>()

  var caretOffset = 0
    set(value) {
      field = value
      caretListeners.forEach { it() }
    }
}
