package com.jetbrains.rdclient.completion

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.CustomLookupModel
import com.jetbrains.rd.util.lifetime.Lifetime

/** Whether the lookup shows the backend's previews of its items. */
val REMOTE_MAY_PREVIEW_ENABLED = Key.create<Boolean>("REMOTE_MAY_PREVIEW_ENABLED")

/** A lookup element that shows a backend completion item while [lifetime] lives. */
open class ProtocolLookupItemBase(val item: CompletionItem, val lifetime: Lifetime, val isJavaLookup: Boolean) : LookupElement() {
  // The item's short text is the lookup string.
  override fun getLookupString() = item.shortText
}

/** An item whose preview the backend computes. */
class CustomLookupItem(
  item: CompletionItem,
  lifetime: Lifetime,
  private val host: CustomLookupHost,
  private val model: CustomLookupModel,
  private val editor: Editor,
  isJavaLookup: Boolean,
) : ProtocolLookupItemBase(item, lifetime, isJavaLookup) {
  /**
   * Asks the host each time; nothing is cached here.
   */
  fun generatePreview(): IntentionPreviewInfo = host.generatePreviewInfo(item, model, editor)
}

/** The owner's listener of the lookup in [editor]: it shows the current item's preview when the lookup allows previews. */
internal class CustomLookupListener(private val editor: Editor, private val host: CustomLookupHost) : LookupListener {
  override fun currentItemChanged(event: LookupEvent) {
    val lookup = event.lookup
    // Ignores lookups of other editors, and those whose key is unset or false.
    if (lookup.editor !== editor || lookup.getUserData(REMOTE_MAY_PREVIEW_ENABLED) != true) return
    // An item that is not a CustomLookupItem clears the preview.
    lookup.preview = (event.item as? CustomLookupItem)?.generatePreview()
  }
}
