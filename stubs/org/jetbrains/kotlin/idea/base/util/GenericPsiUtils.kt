// Stand-in for the Kotlin plugin's GenericPsiUtils: the module of an element, as ModuleUtilCore finds it.
package org.jetbrains.kotlin.idea.base.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiElement

object GenericPsiUtils {
  @JvmStatic
  fun getModule(element: PsiElement): Module? = ModuleUtilCore.findModuleForPsiElement(element)
}
