// Stand-in for the IDE platform's file types (the host gives the real ones).
package com.intellij.openapi.fileTypes

open class FileType(val name: String) {
  override fun toString() = name
}
