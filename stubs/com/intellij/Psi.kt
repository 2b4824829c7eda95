// Stand-in for the IDE platform's PSI files (the host gives the real ones): a file is known to
// its project's PsiDocumentManager from its creation on.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

class PsiFile(project: Project, document: Document, val fileType: FileType) {
  init {
    PsiDocumentManager.getInstance(project).files[document] = this
  }
}

class PsiDocumentManager private constructor() {
  internal val files = ConcurrentHashMap<Document, PsiFile>()

  fun getPsiFile(document: Document): PsiFile? = files[document]

  companion object {
    fun getInstance(project: Project) = project.service(PsiDocumentManager::class.java) { PsiDocumentManager() }
  }
}
