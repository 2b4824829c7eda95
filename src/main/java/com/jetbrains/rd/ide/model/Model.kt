package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.RdBindableBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdOptProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal

/** The backend's version of a document item. */
data class RdItemVersion(val id: String, val version: Long)

/** Replaces [oldText] at [offset] of document [documentId] by [newText]. */
data class RdTextChange(val documentId: String, val offset: Int, val oldText: String, val newText: String)

/**
 * Both version lists default to empty; e.g. the example backend's first patch expects version 0
 * and updates to 1.
 */
data class RdPatch(
  val changes: List<RdTextChange>,
  val expectedItemVersions: List<RdItemVersion> = emptyList(),
  val updatedItemVersions: List<RdItemVersion> = emptyList(),
)

abstract class RdRequest

/**
 * id is what a response's requestId refers to.
 */
data class RdRequestHolder(val id: Long, val request: RdRequest, val retryTimestamp: Long)
data class RdRequests(val requests: List<RdRequestHolder>, val time: Long)

/**
 * Sealed, so a when over the three response kinds can be exhaustive.
 */
sealed class RdResponse {
  abstract val requestId: Long
}

/**
 * A null patch counts as no changes when results are compared.
 */
data class RdSuccessResponse(override val requestId: Long, val patch: RdPatch?) : RdResponse()
data class RdFailureResponse(override val requestId: Long, val message: String) : RdResponse()
data class RdRetryResponse(override val requestId: Long, val retryTimestamp: Long, val message: String) : RdResponse()
data class RdResponses(val responses: List<RdResponse>, val time: Long)

class RequestResponseModel {
  val backendPatches = RdSignal<RdPatch>()
  val responsesWithTime = RdSignal<RdResponses>()
  val requestsWithTime = RdSignal<RdRequests>()
  /** Fired once, when the backend has bound its side. */
  val backendBound = RdSignal<Unit>()
}

data class RdDocument(val id: String, val text: String)

class DocumentsOperationModel : RdBindableBase() {
  /** The documents that the backend opens on this client. */
  val openedDocuments = RdSignal<RdDocument>()
}

/**
 * Created on first access; later reads return the same model.
 */
val Protocol.documentsOperationModel: DocumentsOperationModel
  get() = getOrCreateExtension(DocumentsOperationModel::class) { DocumentsOperationModel() }

/**
 * The request model is an extension of the documents model, created on first access.
 */
val DocumentsOperationModel.requestResponseModel: RequestResponseModel
  get() = getOrCreateExtension(RequestResponseModel::class) { RequestResponseModel() }

/**
 * A data class, so equal ids find the same editor in the text control map.
 */
data class TextControlId(val documentId: String, val editorId: String)

class TextControlModel : RdBindableBase()

class LookupModel {
  /**
   * Null means no custom lookup is shown.
   */
  val customLookup = RdProperty<CustomLookupModel?>(null)
}

val TextControlModel.lookupModel: LookupModel
  get() = getOrCreateExtension(LookupModel::class) { LookupModel() }

data class CompletionItem(val id: Int, val shortText: String, val isSeparator: Boolean? = false, val mayHaveCustomPreview: Boolean? = false)

/** The file's text before and after the previewed item is inserted. */
data class RdLookupItemPreview(val originalText: String, val modifiedText: String)

/** A lookup that the backend drives; the client [ownerId] mirrors its local lookup back into it. */
class CustomLookupModel(
  val id: Int,
  val ownerId: String,
  val suppressDefaultCharFilters: Boolean = false,
  val suppressJavadoc: Boolean = false,
) {
  val calculating = RdProperty(false)
  val mayHaveCustomPreview = RdOptProperty<Boolean>()
  val items = RdProperty<List<CompletionItem>>(emptyList())
  /**
   * Starts at 0 even while items are empty; the arranger clamps it.
   */
  val selectedIndex = RdProperty(0)
  val prefix = RdProperty("")
  val previewItem = RdCall<Int, RdLookupItemPreview>()
}
