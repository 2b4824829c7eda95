package com.jetbrains.rdclient.services.popups

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.fileTypes.FileType
import com.jetbrains.rd.ide.model.RdLookupItemPreview

/** A diff of the file's text, or null when the item changes nothing. */
fun RdLookupItemPreview.toInfo(fileType: FileType): IntentionPreviewInfo? =
  if (originalText == modifiedText) null else IntentionPreviewInfo.CustomDiff(fileType, originalText, modifiedText)
