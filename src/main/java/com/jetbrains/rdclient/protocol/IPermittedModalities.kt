package com.jetbrains.rdclient.protocol

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace

/**
 * The modalities under which the protocol pumps its messages. The EDT scheduler of this client
 * pumps under every modality, so allowing one only records it.
 */
class IPermittedModalities private constructor() {
  /**
   * Only traces the call.
   */
  fun allowPumpProtocolUnderCurrentModality() = logger<IPermittedModalities>().trace { "Protocol pumping allowed under the current modality" }

  companion object {
    /**
     * One instance, created when the class loads.
     */
    private val instance = IPermittedModalities()

    fun getInstance() = instance
  }
}
