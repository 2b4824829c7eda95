/*
 * Keeps a local lookup and the backend's CustomLookupModel in step. Each LookupWrapper reports
 * changes on its side through advise and applies the other side's changes through its protected
 * setters. mirrorFrom connects the two in one direction, so mirroring both ways takes one call on
 * each wrapper. The subscription made by mirrorFrom lives as long as the target wrapper's
 * lifetime, not the source's. LookupModelWrapper converts items through promises, so item changes
 * reach the other side only when the conversion succeeds.
 */
package com.jetbrains.rd.ide.completion

import com.intellij.codeInsight.lookup.LookupArranger
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.rd.defineNestedLifetime
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.CustomLookupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import org.jetbrains.concurrency.Promise

/** What one side of a mirrored lookup tells the other. */
interface LookupWrapperListener {
  /**
   * Defaults do nothing, so a listener overrides only the events it mirrors.
   */
  fun itemsChanged(items: List<LookupElement>) {}
  fun selectionChanged(index: Int) {}
  fun calculatingChanged(calculating: Boolean) {}
  fun prefixChanged(prefix: String) {}
  fun hidden() {}

  /** The events that are mirrored; a hide is not while [ignoreHiding] is set. */
  class EventMask(
    val selection: Boolean,
    val items: Boolean,
    val calculating: Boolean,
    val prefix: Boolean,
    var ignoreHiding: Boolean,
    val hiding: Boolean,
  )
}

/** One side of a mirrored lookup: the local lookup or the backend's model of it. */
abstract class LookupWrapper(private val lifetime: Lifetime) {
  abstract fun advise(lifetime: Lifetime, listener: LookupWrapperListener)
  protected abstract fun setItems(items: List<LookupElement>)
  protected abstract fun select(index: Int)
  protected abstract fun setCalculating(calculating: Boolean)
  protected abstract fun setPrefix(prefix: String)
  protected abstract fun hide()

  /** Applies here what [source] tells, as far as [mask] lets it through. */
  fun mirrorFrom(source: LookupWrapper, mask: LookupWrapperListener.EventMask = LookupWrapperListener.EventMask(true, true, true, true, false, true)) {
    // Uses this wrapper's lifetime, so the subscription ends when the receiving side ends.
    source.advise(lifetime, object : LookupWrapperListener {
      // The mask is read at each event. Setting ignoreHiding later affects subsequent hides
      // without advising again.
      override fun itemsChanged(items: List<LookupElement>) = if (mask.items) setItems(items) else Unit
      override fun selectionChanged(index: Int) = if (mask.selection) select(index) else Unit
      override fun calculatingChanged(calculating: Boolean) = if (mask.calculating) setCalculating(calculating) else Unit
      override fun prefixChanged(prefix: String) = if (mask.prefix) setPrefix(prefix) else Unit
      // A hide passes only with hiding set and ignoreHiding clear. The default mask lets every
      // event through.
      override fun hidden() = if (mask.hiding && !mask.ignoreHiding) hide() else Unit
    })
  }
}

/** The local lookup; each new set of items gets a fresh arranger from [arrangerFactory]. */
class LookupImplWrapper(
  private val lookup: LookupImpl,
  private val hideWhenEmpty: Boolean,
  private val arrangerFactory: () -> LookupArranger,
) : LookupWrapper(lookup.defineNestedLifetime()) {
  /**
   * Reports only selection, prefix and cancel. Items and calculating never come from the local
   * lookup, so those mask flags matter only when the model is the source.
   */
  override fun advise(lifetime: Lifetime, listener: LookupWrapperListener) {
    val lookupListener = object : LookupListener {
      // Sends the selected index, not the item. The other side selects by position.
      override fun currentItemChanged(event: LookupEvent) = listener.selectionChanged(lookup.selectedIndex)
      override fun prefixChanged(event: LookupEvent) = listener.prefixChanged(lookup.prefix)
      override fun lookupCanceled(event: LookupEvent) = listener.hidden()
    }
    lookup.addLookupListener(lookupListener)
    lifetime.onTermination { lookup.removeLookupListener(lookupListener) }
  }

  override fun setItems(items: List<LookupElement>) {
    // A fresh arranger is set before setItems, so each new item list is arranged by its own
    // arranger.
    lookup.arranger = arrangerFactory()
    lookup.setItems(items)
    // When hideWhenEmpty is set, an empty list hides the lookup right after the items are set.
    if (hideWhenEmpty && items.isEmpty()) hide()
  }

  override fun select(index: Int) = lookup.select(index)

  override fun setCalculating(calculating: Boolean) {
    lookup.isCalculating = calculating
  }

  override fun setPrefix(prefix: String) = lookup.setPrefix(prefix)

  override fun hide() = lookup.hide()
}

/** The backend's model of the lookup, shown while [property] holds it. */
class LookupModelWrapper(
  private val model: CustomLookupModel,
  private val property: RdProperty<CustomLookupModel?>,
  lifetime: Lifetime,
  private val toElements: (List<CompletionItem>) -> Promise<List<LookupElement>>,
  private val fromElements: (List<LookupElement>) -> Promise<List<CompletionItem>>,
) : LookupWrapper(lifetime) {
  override fun advise(lifetime: Lifetime, listener: LookupWrapperListener) {
    // Items are converted asynchronously. The listener hears of them only when the promise
    // succeeds, and a failed conversion is dropped.
    model.items.advise(lifetime) { toElements(it).onSuccess(listener::itemsChanged) }
    model.selectedIndex.advise(lifetime, listener::selectionChanged)
    model.calculating.advise(lifetime, listener::calculatingChanged)
    model.prefix.advise(lifetime, listener::prefixChanged)
  }

  override fun setItems(items: List<LookupElement>) {
    // The model's items change only once the conversion succeeds.
    fromElements(items).onSuccess(model.items::set)
  }

  override fun select(index: Int) = model.selectedIndex.set(index)

  override fun setCalculating(calculating: Boolean) = model.calculating.set(calculating)

  override fun setPrefix(prefix: String) = model.prefix.set(prefix)

  override fun hide() {
    // Identity check: the property is cleared only while it still holds this model. If the
    // property already holds a newer model, hiding this one leaves it alone.
    if (property.value === model) property.set(null)
  }
}

/** Makes the lookup deaf to the mouse. */
fun removeMouseListeners(lookup: LookupImpl) {
  // Removes every mouse and mouse-motion listener registered on the list, whoever added it.
  lookup.list.mouseListeners.forEach(lookup.list::removeMouseListener)
  lookup.list.mouseMotionListeners.forEach(lookup.list::removeMouseMotionListener)
}
