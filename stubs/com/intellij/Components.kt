// Stand-in for the IDE platform's service lookup (the host gives the real one).
package com.intellij.openapi.components

import com.intellij.openapi.client.ClientSession

inline fun <reified T : Any> ClientSession.service(): T = getService(T::class.java) ?: error("No service ${T::class.java.name} in $this")
