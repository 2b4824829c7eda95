// Stand-in for the IDE platform's completion lookup API (the host gives the real one).
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase

abstract class LookupElement : UserDataHolderBase() {
  abstract fun getLookupString(): String

  override fun toString() = getLookupString()
}

interface Lookup {
  val currentItem: LookupElement?
}

class LookupEvent(val lookup: LookupImpl, val item: LookupElement?)

interface LookupListener {
  fun currentItemChanged(event: LookupEvent) {}
  fun prefixChanged(event: LookupEvent) {}
  fun lookupCanceled(event: LookupEvent) {}
}

/** Orders the lookup's items and picks the index to select. */
abstract class LookupArranger {
  abstract fun arrangeItems(lookup: LookupImpl, items: List<LookupElement>): Pair<List<LookupElement>, Int>
}

/** Decides what a char typed into a lookup does; null leaves it to the next filter. */
abstract class CharFilter {
  /**
   * Lacks the platform's third result, SELECT_ITEM_AND_FINISH_LOOKUP.
   */
  enum class Result { ADD_TO_PREFIX, HIDE_LOOKUP }

  abstract fun acceptChar(c: Char, prefixLength: Int, lookup: Lookup?): Result?

  companion object {
    val CUSTOM_DEFAULT_CHAR_FILTERS = Key.create<Boolean>("CUSTOM_DEFAULT_CHAR_FILTERS")
    val EP_NAME = ExtensionPointName<CharFilter>("com.intellij.charFilter")
  }
}
