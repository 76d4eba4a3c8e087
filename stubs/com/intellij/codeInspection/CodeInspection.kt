// Stand-in for the IDE's inspection API (com.intellij.codeInspection): the host builds each
// inspection's visitor, walks the file with it and reads the problems that it registered.
package com.intellij.codeInspection

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.modcommand.ModCommandAction
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile

abstract class LocalInspectionTool {
  open fun isAvailableForFile(file: PsiFile): Boolean = true

  abstract fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor
}

class ProblemsHolder(val manager: InspectionManager) {
  val results: MutableList<ProblemDescriptor> = mutableListOf()

  fun registerProblem(descriptor: ProblemDescriptor) {
    results += descriptor
  }

  fun registerProblem(element: PsiElement, message: String, vararg fixes: LocalQuickFix) {
    registerProblem(manager.createProblemDescriptor(element, null, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, true, *fixes))
  }
}

class InspectionManager(val project: Project) {
  /**
   * The range, highlight type and fixes are kept but onTheFly is dropped, whereas the IDE's
   * descriptor records it.
   */
  fun createProblemDescriptor(
    element: PsiElement,
    rangeInElement: TextRange?,
    message: String,
    highlightType: ProblemHighlightType,
    onTheFly: Boolean,
    vararg fixes: LocalQuickFix,
  ): ProblemDescriptor = ProblemDescriptor(element, rangeInElement, message, highlightType, fixes.toList())
}

class ProblemDescriptor(
  val psiElement: PsiElement,
  val textRangeInElement: TextRange?,
  val descriptionTemplate: String,
  val highlightType: ProblemHighlightType,
  val fixes: List<LocalQuickFix>,
)

enum class ProblemHighlightType { GENERIC_ERROR_OR_WARNING }

interface LocalQuickFix {
  fun getFamilyName(): String

  fun applyFix(project: Project, descriptor: ProblemDescriptor)

  /**
   * Answers EMPTY without trying the fix, whereas the IDE's default applies a write-action fix to
   * a file copy and answers DIFF.
   */
  fun generatePreview(project: Project, previewDescriptor: ProblemDescriptor): IntentionPreviewInfo = IntentionPreviewInfo.EMPTY

  companion object {
    fun from(action: ModCommandAction): LocalQuickFix? = object : LocalQuickFix {
      override fun getFamilyName(): String = action.getFamilyName()

      override fun applyFix(project: Project, descriptor: ProblemDescriptor) = action.perform(project, ModPsiUpdater())
    }
  }
}
