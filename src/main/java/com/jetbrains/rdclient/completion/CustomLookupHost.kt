/*
 * Shows a local lookup popup that follows a custom lookup model published on an editor's protocol
 * model. showLookup(editorId, lookupId) waits on the editor's customLookup property for the
 * matching model and builds an empty LookupImpl. Two wrappers link that lookup to the model: items
 * always flow from the model into the popup, and selection and hide events flow back only when
 * this client owns the model. A null model hides the popup again. The event mask and the
 * lookupCalculating flow are shared by every lookup this host shows.
 */
package com.jetbrains.rdclient.completion

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInsight.lookup.CharFilter
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.lookup.impl.LookupImplVetoPolicy
import com.intellij.codeInsight.lookup.impl.LookupManagerImpl
import com.intellij.codeInsight.lookup.impl.createSeparator
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.ide.completion.LookupImplWrapper
import com.jetbrains.rd.ide.completion.LookupModelWrapper
import com.jetbrains.rd.ide.completion.LookupWrapperListener
import com.jetbrains.rd.ide.completion.removeMouseListeners
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.CustomLookupModel
import com.jetbrains.rd.ide.model.LookupModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.lookupModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.ui.completion.SelectionAwareDummyArranger
import com.jetbrains.rd.util.reactive.adviseUntil
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.document.getEditorSynchronizer
import com.jetbrains.rdclient.editors.toEditorOrNull
import com.jetbrains.rdclient.services.popups.toInfo
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.concurrency.Promises

class CustomLookupHost : LifetimedService() {
  companion object {
    private val LOG = logger<CustomLookupHost>()

    /**
     * Throws IllegalStateException when the session has no registered instance.
     */
    fun getInstance(session: ClientAppSession): CustomLookupHost {
      return session.getService(CustomLookupHost::class.java) ?: throw IllegalStateException("Can't find service for $session")
    }

    fun getInstance(project: Project): CustomLookupHost = getInstance(project.getFrontendProjectSession().appSession)
  }

  /**
   * Mirrors the calculating flag of the currently shown model and is reset to false when that
   * model is cleared.
   */
  val lookupCalculating = MutableStateFlow(false)

  /**
   * One mask serves every lookup from this host, and hideCustomLookup and showLookup flip its
   * ignoreHiding flag.
   */
  private val lookupEventMask = LookupWrapperListener.EventMask(true, false, false, true, false, true)

  fun showLookup(editorId: TextControlId, lookupId: Int) {
    if (LOG.isTraceEnabled) LOG.trace("createCustomLookup called. lookupId=$lookupId")
    val editor = editorId.toEditorOrNull() ?: return
    val project = editor.project ?: return

    val editorModel = editor.getEditorSynchronizer()?.editorModel ?: return

    val textControlModel = editorModel.lookupModel
    // Falls back to the service lifetime when the editor has no synchronizer, so the subscription
    // ends no later than the service.
    val lifetime = editor.getEditorSynchronizer()?.textControlLifetime ?: serviceLifetime

    // The handler returns true to stop advising. It keeps waiting through null and smaller ids and
    // stops at the first model whose id is at least lookupId: waiting for 5, it skips 4 but stops
    // on 6 without showing anything.
    textControlModel.customLookup.adviseUntil(lifetime) { model ->
      if (model?.id == lookupId) {
        if (LOG.isTraceEnabled) LOG.trace("textControlModel.lookupModel\$advise: creating custom lookup. lookupId=$lookupId")
        model.calculating.advise(lifetime) {
          lookupCalculating.tryEmit(it)
        }
        showLookup(editor, model, textControlModel, project)
        textControlModel.customLookup.adviseUntil(lifetime) {
          // A null written locally stops this watch without hiding, because the local side cleared
          // the model itself.
          if (textControlModel.customLookup is RdProperty<*> && textControlModel.customLookup.isLocalChange && it == null) return@adviseUntil true
          if (it == null) {
            if (LOG.isTraceEnabled) LOG.trace("textControlModel.lookupModel.customLookup\$advise: new model is `null`. So hide local lookup")
            locallyHideCustomLookup(project)
            lookupCalculating.tryEmit(false)
          }
          // Stops watching once the model is cleared, so this subscription hides the lookup at
          // most once.
          it == null
        }
      }
      model != null && model.id >= lookupId
    }
  }

  private fun locallyHideCustomLookup(project: Project) {
    hideCustomLookup(project, true)
  }

  private fun hideCustomLookup(
    project: Project,
    ignoreHiding: Boolean,
  ) {
    ThreadingAssertions.assertEventDispatchThread()
    // Set before hiding so the mirrored model ignores this hide event instead of reporting it
    // back.
    lookupEventMask.ignoreHiding = ignoreHiding
    LookupManagerImpl.getInstance(project).hideActiveLookup()
  }

  private fun showLookup(
    editor: Editor,
    model: CustomLookupModel,
    textControlModel: LookupModel,
    project: Project,
  ) {
    // Clears any lookup still open in this project before the new one is created.
    locallyHideCustomLookup(project)

    val ownerId = ClientId(model.ownerId)
    val isRemote = ownerId != ClientId.current

    val lookup = LookupManagerImpl.getInstance(project).createLookup(
      editor, emptyArray(), "", SelectionAwareDummyArranger()
    ) as LookupImpl

    val suppressCharFilters = model.suppressDefaultCharFilters
    // FrontendDefaultCharFilter reads this flag to decide whether typed characters extend the
    // prefix.
    lookup.putUserData(CharFilter.CUSTOM_DEFAULT_CHAR_FILTERS, suppressCharFilters)
    // An unset property counts as no preview.
    val mayPreviewEnabled = model.mayHaveCustomPreview.valueOrNull ?: false
    lookup.putUserData(REMOTE_MAY_PREVIEW_ENABLED, mayPreviewEnabled)

    // Reset after the local hide above so that hides of the new lookup are reported again.
    lookupEventMask.ignoreHiding = false
    Disposer.register(lookup) {
      if (LOG.isTraceEnabled) LOG.trace(Throwable("local lookup instance related to custom lookup with id=${model.id} is being disposed"))
    }

    // Ends when the lookup is disposed, which also ends the wrappers and every item built below.
    val currLifetime = lookup.defineNestedLifetime()
    val lookupIw: LookupImplWrapper = LookupImplWrapper(lookup, false) { SelectionAwareDummyArranger() }
    val modelIw =
      LookupModelWrapper(
        model,
        textControlModel.customLookup,
        currLifetime,
        {
          // Items with mayHaveCustomPreview become a CustomLookupItem that keeps this host and the
          // editor so it can call generatePreviewInfo. Other entries become separators or plain
          // protocol items.
          Promises.resolvedPromise<List<LookupElement>>(it.map { item ->
            if (item.isSeparator == true) {
              createSeparator(item.shortText)
            }
            else if (item.mayHaveCustomPreview == true) {
              val isJavaLookup = model.suppressJavadoc
              CustomLookupItem(item, currLifetime, this@CustomLookupHost, model, editor, isJavaLookup)
            }
            else {
              val isJavaLookup = model.suppressJavadoc
              ProtocolLookupItemBase(item, currLifetime, isJavaLookup)
            }
          })
        },
        {
          // The reverse conversion always yields an empty list.
          Promises.resolvedPromise<List<CompletionItem>>(listOf())
        })
    lookupIw.mirrorFrom(modelIw)
    // Only the owning client sends its local lookup events back to the model.
    if (!isRemote) {
      modelIw.mirrorFrom(lookupIw, lookupEventMask)

      lookup.addLookupListener(CustomLookupListener(editor, this))
    } else {
      // the lookup belongs to another client: keep it passive locally
      removeMouseListeners(lookup)
      LookupImplVetoPolicy.forceVetoHiding(lookup)
      LookupImplVetoPolicy.forceVetoHidingOnChange(lookup)
    }
  }

  internal fun generatePreviewInfo(item: CompletionItem, model: CustomLookupModel, editor: Editor): IntentionPreviewInfo {
    return runBlockingCancellable {
      // The model is asked for the preview before the project and PSI file are checked, and a
      // missing project, file or conversion yields EMPTY.
      val previewInfo = model.previewItem.startSuspending(item.id)
      val project = editor.project ?: return@runBlockingCancellable IntentionPreviewInfo.EMPTY
      val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.document)
                    ?: return@runBlockingCancellable IntentionPreviewInfo.EMPTY
      previewInfo.toInfo(psiFile.fileType) ?: IntentionPreviewInfo.EMPTY
    }
  }
}
