// Stand-in for the IDE platform's intention preview data (the host gives the real one).
package com.intellij.codeInsight.intention.preview

import com.intellij.openapi.fileTypes.FileType

interface IntentionPreviewInfo {
  data class CustomDiff(val fileType: FileType, val originalText: String, val modifiedText: String) : IntentionPreviewInfo

  companion object {
    val EMPTY = object : IntentionPreviewInfo {
      override fun toString() = "EMPTY"
    }
  }
}
