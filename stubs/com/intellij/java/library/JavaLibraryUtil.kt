// Stand-in for the IDE's JavaLibraryUtil: looks the class up in the module's libraries.
package com.intellij.java.library

import com.intellij.openapi.module.Module
import host.HostModule

object JavaLibraryUtil {
  /**
   * Any module but a HostModule gives false here, while the IDE searches the libraries of any
   * module.
   */
  @JvmStatic
  fun hasLibraryClass(module: Module?, classFqn: String): Boolean =
    (module as? HostModule)?.findLibraryClass(classFqn) != null
}
