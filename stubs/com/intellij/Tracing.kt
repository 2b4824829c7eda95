// Stand-in for the IDE platform's tracing clock (the host gives the real one).
package com.intellij.remoteDev.tracing

fun getCurrentTime(): Long = System.currentTimeMillis()
