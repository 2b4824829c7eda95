// Stand-in for the IDE platform's plugin descriptors and extension points (the host gives the
// real ones): every META-INF/plugin.xml on the class path is read, as the platform loads modules.
package com.intellij.openapi.extensions

import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object PluginDescriptor {
  private val documents by lazy {
    javaClass.classLoader.getResources("META-INF/plugin.xml").toList().map { url ->
      url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
    }
  }

  fun values(tag: String, attribute: String): List<String> = documents.flatMap { document ->
    val nodes = document.getElementsByTagName(tag)
    (0 until nodes.length).map { (nodes.item(it) as Element).getAttribute(attribute) }
  }
}

/** The extensions registered as `<name implementation="..."/>`, one instance each. */
class ExtensionPointName<T : Any>(private val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = PluginDescriptor.values(name.removePrefix("com.intellij."), "implementation").map {
      instances.computeIfAbsent(it) { className ->
        Class.forName(className).getDeclaredConstructor().apply { isAccessible = true }.newInstance()
      } as T
    }

  private companion object {
    val instances = ConcurrentHashMap<String, Any>()
  }
}
