// Stand-in for the Kotlin plugin's applicable-inspection base: a cheap PSI check, the ranges to
// highlight, then a context prepared in an analysis session; a non-null context is a problem.
package org.jetbrains.kotlin.idea.codeinsight.api.applicable.inspections

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.analysis.api.KaSession
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.psi.KtElement

abstract class KotlinApplicableInspectionBase<E : KtElement, C : Any> : LocalInspectionTool() {
  open fun isApplicableByPsi(element: E): Boolean = true

  abstract fun getApplicableRanges(element: E): List<TextRange>

  abstract fun KaSession.prepareContext(element: E): C?

  abstract fun InspectionManager.createProblemDescriptor(
    element: E,
    context: C,
    rangeInElement: TextRange?,
    onTheFly: Boolean,
  ): ProblemDescriptor

  fun visitTargetElement(element: E, holder: ProblemsHolder, isOnTheFly: Boolean) {
    if (!isApplicableByPsi(element)) return
    val ranges = getApplicableRanges(element).ifEmpty { return }
    val context = analyze(element) { prepareContext(element) } ?: return
    ranges.forEach { holder.registerProblem(holder.manager.createProblemDescriptor(element, context, it, isOnTheFly)) }
  }

  abstract class Simple<E : KtElement, C : Any> : KotlinApplicableInspectionBase<E, C>() {
    abstract fun getProblemDescription(element: E, context: C): String

    abstract fun createQuickFix(element: E, context: C): KotlinModCommandQuickFix<E>

    override fun InspectionManager.createProblemDescriptor(
      element: E,
      context: C,
      rangeInElement: TextRange?,
      onTheFly: Boolean,
    ): ProblemDescriptor = createProblemDescriptor(
      element, rangeInElement, getProblemDescription(element, context),
      ProblemHighlightType.GENERIC_ERROR_OR_WARNING, onTheFly, createQuickFix(element, context),
    )
  }
}

abstract class KotlinModCommandQuickFix<E : PsiElement> : LocalQuickFix {
  abstract fun applyFix(project: Project, element: E, updater: ModPsiUpdater)

  /**
   * Edits the descriptor's element in place through a new ModPsiUpdater, whereas the real fix
   * builds a ModCommand on a copy of the file.
   */
  override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
    @Suppress("UNCHECKED_CAST")
    applyFix(project, descriptor.psiElement as E, ModPsiUpdater())
  }
}
