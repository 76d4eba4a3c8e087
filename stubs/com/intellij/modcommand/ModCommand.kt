// Stand-in for the IDE's mod-command API: the host edits the file in place, so the writable copy of
// an element is the element itself.
package com.intellij.modcommand

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

open class ModPsiUpdater {
  fun <E : PsiElement> getWritable(element: E): E = element
}

interface ModCommandAction {
  fun getFamilyName(): String

  /**
   * Edits in place here and returns nothing, whereas the IDE's perform takes an ActionContext and
   * returns a ModCommand to apply.
   */
  fun perform(project: Project, updater: ModPsiUpdater)
}
