/*
 * Ties a client session to its protocol and a project to its FrontendProjectSession through user
 * data keys. connect must run before getProtocol, which otherwise fails with an error. connect
 * also tells AppExtListeners that the request/response model extension exists.
 */
package com.jetbrains.rdclient.client

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.protocol.AppExtListener

private val PROTOCOL = Key.create<Protocol>("rdclient.protocol")
private val PROJECT_SESSION = Key.create<FrontendProjectSession>("rdclient.projectSession")

fun getProtocol(session: ClientAppSession): Protocol = session.getUserData(PROTOCOL) ?: error("$session is not connected")

/** Connects [session] to the backend: its model extensions are created and their listeners told. */
fun connect(session: ClientAppSession, protocol: Protocol) {
  session.putUserData(PROTOCOL, protocol)
  val documents = protocol.documentsOperationModel
  // Listeners receive the protocol's lifetime and the documents model as parent. Only those whose
  // model type argument is RequestResponseModel are called.
  AppExtListener.extensionCreated(protocol.lifetime, session, documents, documents.requestResponseModel)
}

/** A project opened in a client session. */
class FrontendProjectSession(project: Project, val appSession: ClientAppSession) {
  init {
    // Constructing the object registers it on the project. A later instance replaces the earlier
    // one.
    project.putUserData(PROJECT_SESSION, this)
  }
}

/**
 * Fails with an error when no FrontendProjectSession was constructed for this project.
 */
fun Project.getFrontendProjectSession(): FrontendProjectSession = getUserData(PROJECT_SESSION) ?: error("$this is not open in a session")
