// Stand-in for the IDE platform's lookup popup and its manager (the host gives the real ones):
// no window, but items, selection, prefix, typing through the char filters, hiding on typing
// and caret moves unless vetoed, listeners and disposal work as a user would see them.
package com.intellij.codeInsight.lookup.impl

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInsight.lookup.CharFilter
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupArranger
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JList

class LookupImpl internal constructor(val editor: Editor, var arranger: LookupArranger) : UserDataHolderBase(), Lookup, Disposable {
  val list = JList<LookupElement>()
  private val listeners = CopyOnWriteArrayList<LookupListener>()
  var items: List<LookupElement> = emptyList()
    private set
  var selectedIndex = -1
    private set
  override val currentItem: LookupElement? get() = items.getOrNull(selectedIndex)
  var prefix = ""
    private set
  var isCalculating = false
  /** What the preview pane beside the list shows. */
  var preview: IntentionPreviewInfo? = null
  var isShown = true
    private set
  internal var vetoHiding = false
  internal var vetoHidingOnChange = false
  private val caretListener = { if (!vetoHidingOnChange) hide() }

  init {
    editor.caretListeners += caretListener
  }

  fun addLookupListener(listener: LookupListener) {
    listeners += listener
  }

  fun removeLookupListener(listener: LookupListener) {
    listeners -= listener
  }

  fun setItems(elements: List<LookupElement>) {
    val (arranged, selected) = arranger.arrangeItems(this, elements)
    items = arranged
    list.setListData(arranged.toTypedArray())
    select(selected)
  }

  fun select(index: Int) {
    val old = currentItem
    selectedIndex = index
    if (currentItem != old) fire { it.currentItemChanged(LookupEvent(this, currentItem)) }
  }

  fun setPrefix(prefix: String) {
    if (this.prefix == prefix) return
    this.prefix = prefix
    fire { it.prefixChanged(LookupEvent(this, currentItem)) }
  }

  /** The user types [c] while the lookup is shown; the first filter with a decision wins. */
  fun typeChar(c: Char) {
    val result = CharFilter.EP_NAME.extensionList.firstNotNullOfOrNull { it.acceptChar(c, prefix.length, this) }
                 ?: if (Character.isJavaIdentifierPart(c)) CharFilter.Result.ADD_TO_PREFIX else CharFilter.Result.HIDE_LOOKUP
    // In this stub, typing changes only the lookup's prefix, and the editor's document and caret
    // stay as they were. In the IDE, a typed char is also inserted into the document. No char here
    // can select the current item and close the lookup, as the platform's
    // SELECT_ITEM_AND_FINISH_LOOKUP result does.
    if (result == CharFilter.Result.ADD_TO_PREFIX) setPrefix(prefix + c) else if (!vetoHiding) hide()
  }

  fun hide() {
    if (!isShown) return
    isShown = false
    fire { it.lookupCanceled(LookupEvent(this, currentItem)) }
    Disposer.dispose(this)
  }

  private fun fire(event: (LookupListener) -> Unit) = listeners.forEach(event)

  override fun dispose() {
    editor.caretListeners -= caretListener
  }
}

object LookupImplVetoPolicy {
  fun forceVetoHiding(lookup: LookupImpl) {
    lookup.vetoHiding = true
  }

  fun forceVetoHidingOnChange(lookup: LookupImpl) {
    lookup.vetoHidingOnChange = true
  }
}

class LookupManagerImpl private constructor() {
  var activeLookup: LookupImpl? = null
    private set

  fun createLookup(editor: Editor, items: Array<LookupElement>, prefix: String, arranger: LookupArranger): LookupImpl {
    hideActiveLookup()
    val lookup = LookupImpl(editor, arranger)
    activeLookup = lookup
    Disposer.register(lookup) { if (activeLookup === lookup) activeLookup = null }
    lookup.setPrefix(prefix)
    lookup.setItems(items.toList())
    return lookup
  }

  fun hideActiveLookup() {
    activeLookup?.hide()
  }

  companion object {
    fun getInstance(project: Project) = project.service(LookupManagerImpl::class.java) { LookupManagerImpl() }
  }
}

fun createSeparator(text: String): LookupElement = object : LookupElement() {
  override fun getLookupString() = text
}
