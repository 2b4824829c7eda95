/*
 * Tests how a frontend editor shows lookups that the backend describes through CustomLookupModel.
 * Each test asks the host to show a lookup id on the test editor's text control and then pushes
 * models into customLookup. A lookup appears only when a pushed model matches the awaited id. The
 * tests then check ownership by client, write-back of selection, prefix and closing, backend
 * previews, and filtering of typed characters.
 */
package com.jetbrains.rdclient

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInsight.lookup.impl.LookupManagerImpl
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.CustomLookupModel
import com.jetbrains.rd.ide.model.RdLookupItemPreview
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.lookupModel
import com.jetbrains.rdclient.completion.CustomLookupHost
import com.jetbrains.rdclient.completion.CustomLookupItem
import com.jetbrains.rdclient.completion.ProtocolLookupItemBase
import com.jetbrains.rdclient.document.EditorSynchronizer
import example.DOC
import example.edt
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CustomLookupTest : SessionFixture() {
  private val project = Project("test")
  private val editor = Editor(document, project)
  private val textControlId = TextControlId(DOC, "editor")
  /**
   * Creating the EditorSynchronizer binds this text control model to the editor for the fixture's
   * lifetime. The instance itself is not kept.
   */
  private val textControl = TextControlModel().also { EditorSynchronizer(editor, textControlId, it, lifetime) }
  private val customLookup = textControl.lookupModel.customLookup
  private val host = CustomLookupHost.getInstance(session)
  /**
   * Read anew on each use, so it becomes null once the lookup is hidden.
   */
  private val lookup get() = LookupManagerImpl.getInstance(project).activeLookup

  /**
   * The owner defaults to the current client, which makes this frontend the owner unless a test
   * passes another name.
   */
  private fun model(id: Int, owner: String = ClientId.current.value, suppressCharFilters: Boolean = false) =
    CustomLookupModel(id, owner, suppressCharFilters).apply {
      // Three items: a separator, an item that may have a custom preview, and a plain item. So
      // index 1 is 'preview' and index 2 is 'plain'.
      items.receive(listOf(CompletionItem(1, "---", isSeparator = true), CompletionItem(2, "preview", mayHaveCustomPreview = true), CompletionItem(3, "plain")))
    }

  private fun show(lookupId: Int, vararg models: CustomLookupModel) = edt {
    host.showLookup(textControlId, lookupId)
    models.forEach(customLookup::receive)
  }

  @Test
  fun `the owner's lookup shows the awaited model and writes selection, prefix and its close back`() {
    // Showing on an unknown text control has no effect. The awaited id 2 then does not match model
    // 1, so still no lookup shows.
    edt { host.showLookup(TextControlId(DOC, "unknown"), 2) }
    show(2, model(1))
    assertNull(lookup)
    val model = model(2)
    edt { customLookup.receive(model) }
    val shown = lookup!!
    assertEquals(listOf("---", "preview", "plain"), shown.items.map { it.getLookupString() })
    // The separator is not a protocol item, and only the item flagged mayHaveCustomPreview becomes
    // a CustomLookupItem.
    assertEquals(listOf(false, true, true), shown.items.map { it is ProtocolLookupItemBase })
    assertEquals(listOf(false, true, false), shown.items.map { it is CustomLookupItem })
    edt { model.calculating.receive(true) }
    assertTrue(host.lookupCalculating.value)
    // The owner's selection and typing are written back to the model: index 2 and prefix 'p'.
    edt { shown.select(2); shown.typeChar('p') }
    assertEquals(2, model.selectedIndex.value)
    assertEquals("p", model.prefix.value)
    val values = mutableListOf<CustomLookupModel?>()
    customLookup.advise(lifetime) { values += it }
    // Moving the caret closes the lookup and writes null back into customLookup, after the current
    // model that advise delivers first.
    edt { editor.caretOffset = 1 }
    assertEquals(listOf(model, null), values)
    assertFalse(shown.isShown)
  }

  @Test
  fun `a newer model ends the wait and another client's lookup is passive until the model hides it`() {
    // Model 3 is newer than the awaited id 2, so the wait ends there and model 2, arriving after
    // it, is not shown.
    show(2, model(3), model(2))
    assertNull(lookup)
    val model = model(4, owner = "other")
    show(4, model)
    val shown = lookup!!
    // A lookup owned by another client gets no mouse listeners. Typing, caret moves and selection
    // leave it shown and its selected index at 0.
    assertTrue(shown.list.mouseListeners.isEmpty())
    edt { shown.typeChar('-'); editor.caretOffset = 1; shown.select(1) }
    assertTrue(shown.isShown)
    assertEquals(0, model.selectedIndex.value)
    // Only a null model from customLookup hides the passive lookup.
    edt { customLookup.receive(null) }
    assertFalse(shown.isShown)
  }

  @Test
  fun `the current item's preview comes from the backend, EMPTY without a PSI file`() {
    val kotlin = FileType("Kotlin")
    PsiFile(project, document, kotlin)
    val model = model(1).apply {
      mayHaveCustomPreview.receive(true)
      // The preview call appends the item id, so selecting item 2 yields the diff 'abc' to 'abc2'
      // for the Kotlin file type.
      previewItem.set { RdLookupItemPreview("abc", "abc$it") }
    }
    show(1, model)
    edt { lookup!!.select(1) }
    assertEquals(IntentionPreviewInfo.CustomDiff(kotlin, "abc", "abc2"), lookup!!.preview)
    val withoutPsi = Editor(Document("abc"), Project("other"))
    // An editor whose document has no PSI file gives EMPTY instead of a diff.
    assertEquals(IntentionPreviewInfo.EMPTY, host.generatePreviewInfo(CompletionItem(2, "preview"), model, withoutPsi))
  }

  @Test
  fun `typed chars but a parenthesis go to the prefix only when the model suppresses the default filters`() {
    show(1, model(1, suppressCharFilters = true))
    val suppressed = lookup!!
    edt { suppressed.typeChar('-') }
    // With default filters suppressed, '-' is added to the prefix instead of closing the lookup,
    // but '(' still closes it.
    assertEquals("-", suppressed.prefix)
    edt { suppressed.typeChar('(') }
    assertFalse(suppressed.isShown)
    show(2, model(2))
    edt { lookup!!.typeChar('-') }
    // Without suppression, the same '-' closes the lookup.
    assertNull(lookup)
  }
}
