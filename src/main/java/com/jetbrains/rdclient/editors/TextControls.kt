/*
 * Returns the editor that EditorSynchronizer registered for a text control id. It returns null
 * when none was registered or the synchronizer's lifetime has ended.
 */
package com.jetbrains.rdclient.editors

import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdclient.document.textControls

fun TextControlId.toEditorOrNull(): Editor? = textControls[this]
