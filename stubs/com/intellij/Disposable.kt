// Stand-in for the IDE platform's Disposable (the host gives the real one).
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
