/*
 * Lets typed characters extend the lookup prefix when the lookup carries the
 * CUSTOM_DEFAULT_CHAR_FILTERS flag.
 */
package com.jetbrains.rdclient.completion

import com.intellij.codeInsight.lookup.CharFilter
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.openapi.util.UserDataHolder

internal class FrontendDefaultCharFilter : CharFilter() {
  override fun acceptChar(c: Char, prefixLength: Int, lookup: Lookup?): Result? =
    when {
      // Returning null leaves '(' and unflagged lookups to other filters.
      c == '(' -> {
        null
      }
      (lookup as? UserDataHolder)?.getUserData(CUSTOM_DEFAULT_CHAR_FILTERS) == true -> {
        Result.ADD_TO_PREFIX
      }
      else -> {
        null
      }
    }
}
