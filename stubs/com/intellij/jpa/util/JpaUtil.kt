// Stand-in for the IDE's JPA support: JPA is available where its Entity annotation is a library class.
package com.intellij.jpa.util

import com.intellij.java.library.JavaLibraryUtil
import com.intellij.openapi.module.Module

object JpaUtil {
  @JvmStatic
  fun isJpaAvailable(module: Module): Boolean =
    JavaLibraryUtil.hasLibraryClass(module, "jakarta.persistence.Entity") ||
    JavaLibraryUtil.hasLibraryClass(module, "javax.persistence.Entity")
}
