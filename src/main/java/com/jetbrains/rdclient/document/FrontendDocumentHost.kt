/*
 * Holds a session's documents and backend versions keyed by item id. Documents are recorded from
 * openedDocuments once ensureProtocolSubscriptionsReady has subscribed. EditorSynchronizer links
 * an editor to a text control id, both in editor user data and in the shared textControls map, and
 * undoes both when its lifetime ends.
 */
package com.jetbrains.rdclient.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.getProtocol
import java.util.concurrent.ConcurrentHashMap

/** The documents that the backend opened in a session, by item id, with their backend versions. */
class FrontendDocumentHost(private val session: ClientAppSession) {
  val documents = ConcurrentHashMap<String, Document>()
  /**
   * Filled by applyBackendFeaturesOnlyAndUpdate from the updated item versions of applied patches.
   */
  val versions = ConcurrentHashMap<String, Long>()
  private var subscribed = false

  @Synchronized
  fun ensureProtocolSubscriptionsReady() {
    // Synchronized together with this flag, so only the first call subscribes.
    if (subscribed) return
    subscribed = true
    val protocol = getProtocol(session)
    // Only documents opened after subscribing are recorded. Reopening an id replaces its Document
    // with a new one built from the sent text.
    protocol.documentsOperationModel.openedDocuments.advise(protocol.lifetime) { documents[it.id] = Document(it.text) }
  }

  companion object {
    fun getInstance(session: ClientAppSession): FrontendDocumentHost = session.service()
  }
}

private val SYNCHRONIZER = Key.create<EditorSynchronizer>("rdclient.editorSynchronizer")
internal val textControls = ConcurrentHashMap<TextControlId, Editor>()

/** Binds [editor] to the backend's text control [id] while [textControlLifetime] lives. */
class EditorSynchronizer(editor: Editor, id: TextControlId, val editorModel: TextControlModel, val textControlLifetime: Lifetime) {
  init {
    editor.putUserData(SYNCHRONIZER, this)
    // The map is keyed by id, so a second synchronizer for the same id overwrites the entry.
    textControls[id] = editor
    textControlLifetime.onTermination {
      editor.putUserData(SYNCHRONIZER, null)
      textControls.remove(id)
    }
  }
}

fun Editor.getEditorSynchronizer(): EditorSynchronizer? = getUserData(SYNCHRONIZER)
