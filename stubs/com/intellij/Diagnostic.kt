// Stand-in for the IDE platform's logger (the host gives the real one): it writes to
// java.util.logging under the class's name; an error carries its attachments as parameters.
package com.intellij.openapi.diagnostic

import java.util.logging.Level
import java.util.logging.LogRecord

class Attachment(val name: String, val content: String) {
  override fun toString() = "[$name]\n$content"
}

class Logger private constructor(private val log: java.util.logging.Logger) {
  val isTraceEnabled: Boolean get() = log.isLoggable(Level.FINEST)

  fun trace(message: String) = log.finest(message)

  fun trace(t: Throwable) = log.log(Level.FINEST, t.message, t)

  fun warn(message: String) = log.warning(message)

  fun error(message: String, t: Throwable, vararg attachments: Attachment) {
    log.log(LogRecord(Level.SEVERE, (listOf(message) + attachments).joinToString("\n")).apply {
      thrown = t
      parameters = arrayOf(*attachments)
    })
  }

  companion object {
    fun getInstance(cls: Class<*>) = Logger(java.util.logging.Logger.getLogger(cls.name))
  }
}

inline fun <reified T> logger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.trace(message: () -> String) {
  if (isTraceEnabled) trace(message())
}
