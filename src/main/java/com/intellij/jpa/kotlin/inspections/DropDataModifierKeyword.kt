/*
 * Quick fix that turns a data class into a plain class by deleting its data modifier and leaving
 * the rest of the declaration unchanged. If the class has no modifier list or no data keyword,
 * applyFix changes nothing.
 */
package com.intellij.jpa.kotlin.inspections

import com.intellij.jpa.kotlin.JpaKotlinBundle
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.openapi.project.Project
import org.jetbrains.kotlin.idea.codeinsight.api.applicable.inspections.KotlinModCommandQuickFix
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtClass

internal object DropDataModifierKeyword : KotlinModCommandQuickFix<KtClass>() {
  override fun getFamilyName(): String {
    return JpaKotlinBundle.message("jpa.kotlin.data.class.entity.without.equals.hashcode.to.string.quickfix.remove.data.modifier")
  }

  override fun applyFix(
      project: Project,
      element: KtClass,
      updater: ModPsiUpdater,
  ) {
    element.modifierList?.getModifier(KtTokens.DATA_KEYWORD)?.delete()
  }
}
