// Stand-in for the IDE's ModuleUtilCore: the module that the host opened the element's file in.
package com.intellij.openapi.module

import com.intellij.psi.PsiElement
import host.HostModule

object ModuleUtilCore {
  /**
   * A file that the host did not open gives null here, while the IDE finds the module of any
   * project file.
   */
  @JvmStatic
  fun findModuleForPsiElement(element: PsiElement): Module? =
    element.containingFile?.originalFile?.getUserData(HostModule.KEY)
}
