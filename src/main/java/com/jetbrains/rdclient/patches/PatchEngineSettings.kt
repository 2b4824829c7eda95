package com.jetbrains.rdclient.patches

/** `-Drdclient.patchEngine.newAsyncRequestExecutor=false` chooses the old request executor. */
fun isPatchEngineNewAsyncRequestExecutorEnabled(): Boolean =
  System.getProperty("rdclient.patchEngine.newAsyncRequestExecutor", "true").toBoolean()
