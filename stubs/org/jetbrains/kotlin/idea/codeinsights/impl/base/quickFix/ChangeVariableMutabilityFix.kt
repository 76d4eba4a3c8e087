// Stand-in for the Kotlin plugin's fix that turns a declaration's `val` into `var`, or back.
package org.jetbrains.kotlin.idea.codeinsights.impl.base.quickFix

import com.intellij.modcommand.ModCommandAction
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.openapi.project.Project
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.KtValVarKeywordOwner

class ChangeVariableMutabilityFix(private val element: KtValVarKeywordOwner, private val makeVar: Boolean) : ModCommandAction {
  override fun getFamilyName(): String = if (makeVar) "Change to 'var'" else "Change to 'val'"

  override fun perform(project: Project, updater: ModPsiUpdater) {
    val factory = KtPsiFactory(project)
    updater.getWritable(element).valOrVarKeyword?.replace(if (makeVar) factory.createVarKeyword() else factory.createValKeyword())
  }
}
