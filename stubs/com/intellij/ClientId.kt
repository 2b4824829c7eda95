// Stand-in for the IDE platform's client identity (the host gives the real one): this process
// is the one local client.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    val current = ClientId("local")
  }
}
