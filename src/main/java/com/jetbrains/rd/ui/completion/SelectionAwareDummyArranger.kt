package com.jetbrains.rd.ui.completion

import com.intellij.codeInsight.lookup.LookupArranger
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.impl.LookupImpl

/** Keeps the items in the order they come and the selection that the lookup has. */
class SelectionAwareDummyArranger : LookupArranger() {
  /**
   * -1 for no items; otherwise the selection is clamped, e.g. index 5 with 3 items gives 2.
   */
  override fun arrangeItems(lookup: LookupImpl, items: List<LookupElement>): Pair<List<LookupElement>, Int> =
    items to if (items.isEmpty()) -1 else lookup.selectedIndex.coerceIn(0, items.lastIndex)
}
