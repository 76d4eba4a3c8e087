/*
 * Reports secondary constructors in JPA entity or mapped-superclass Kotlin classes that take no
 * parameters and have an empty body, since the Kotlin no-arg compiler plugin can supply such
 * constructors. The inspection runs only where JPA is available and a compiler plugin configurator
 * exists for the "jpa" id. The visitor checks whether the no-arg FIR extension is already
 * registered and passes that flag to the quick fix. The fix sets up the plugin when the flag is
 * false, then deletes the constructor.
 */
package com.intellij.jpa.kotlin.inspections

import com.intellij.codeInsight.intention.HighPriorityAction
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.jpa.kotlin.JpaKotlinBundle
import com.intellij.jpa.util.JpaUtil
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.api.symbols.KaSymbolVisibility
import org.jetbrains.kotlin.idea.configuration.KotlinCompilerPluginProjectConfigurator
import org.jetbrains.kotlin.idea.configuration.inspections.AbstractKotlinCompilerPluginInspection
import org.jetbrains.kotlin.noarg.fir.FirNoArgExtensionRegistrar
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtSecondaryConstructor
import org.jetbrains.kotlin.psi.KtVisitor
import org.jetbrains.kotlin.psi.KtVisitorVoid
import org.jetbrains.kotlin.psi.psiUtil.getContainingClassOrObject

internal class KotlinRedundantDefaultConstructorJpaCompilerPluginInspection : LocalInspectionTool() {
  private val kotlinCompilerPluginId: String = "jpa"

  override fun isAvailableForFile(file: PsiFile): Boolean =
    AbstractKotlinCompilerPluginInspection.isAvailableForFile(file) { _, module ->
      JpaUtil.isJpaAvailable(module) &&
      KotlinCompilerPluginProjectConfigurator.compilerPluginProjectConfigurators(kotlinCompilerPluginId, module).isNotEmpty()
    }

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): KtVisitor<*, *> {
    return object : KtVisitorVoid() {
      override fun visitSecondaryConstructor(constructor: KtSecondaryConstructor) {
        super.visitSecondaryConstructor(constructor)

        // Any parameter, even one with a default value, takes the constructor out of scope.
        if (constructor.valueParameters.isNotEmpty()) return

        val bodyExpression = constructor.bodyExpression ?: constructor.bodyBlockExpression
        if (bodyExpression != null &&
            bodyExpression.children.any { it !is PsiComment && it !is PsiWhiteSpace }
        ) return

        // Objects and other non-class containers are skipped, since the entity checks need a
        // KtClass.
        val containingClass = constructor.getContainingClassOrObject() as? KtClass ?: return
        analyze(containingClass) {
          // `analyze` is inline, so this bare return leaves visitSecondaryConstructor and no
          // problem is registered.
          if (!containingClass.isEntity() && !containingClass.isMappedSuperclass()) return

          // Private constructors are never reported; only public, protected and internal ones go
          // on.
          val visibility = constructor.symbol.visibility
          if (visibility != KaSymbolVisibility.PUBLIC &&
              visibility != KaSymbolVisibility.PROTECTED &&
              visibility != KaSymbolVisibility.INTERNAL
          ) {
            return
          }
        }

        val ktFile = constructor.containingKtFile

        // This is computed once per reported constructor and captured in the fix, so the fix knows
        // whether to configure the plugin.
        val compilerPluginConfigured =
          AbstractKotlinCompilerPluginInspection.hasCompilerPluginExtension(ktFile) { it is FirNoArgExtensionRegistrar }
        // The problem is anchored on the `constructor` keyword, which is why both applyFix and
        // generatePreview take its parent to reach the constructor.
        holder.registerProblem(
          constructor.getConstructorKeyword(),
          JpaKotlinBundle.message("jpa.kotlin.redundant.default.constructor.kotlin.jpa.compiler.plugin.inspection.problem.descriptor"),
          RemoveRedundantConstructorFix(kotlinCompilerPluginId, compilerPluginConfigured)
        )
      }
    }
  }

  class RemoveRedundantConstructorFix(
    private val kotlinCompilerPluginId: String,
    private val compilerPluginConfigured: Boolean
  ) : LocalQuickFix, HighPriorityAction {
    /**
     * The bundle message gets index 0 when the plugin is configured and 1 when it is not.
     */
    override fun getFamilyName(): String =
      JpaKotlinBundle.message("jpa.kotlin.redundant.default.constructor.kotlin.jpa.compiler.plugin.inspection.problem.quick.fix.0",
                              if (compilerPluginConfigured) 0 else 1)

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
      val psiElement = descriptor.psiElement

      val constructor = psiElement.parent as? KtSecondaryConstructor ?: return

      // The plugin is configured before deletion. A null module aborts the whole fix, so the
      // constructor stays.
      if (!compilerPluginConfigured) {
        val module = ModuleUtilCore.findModuleForPsiElement(psiElement) ?: return
        AbstractKotlinCompilerPluginInspection.configureCompilerPlugin(project, module, kotlinCompilerPluginId)
      }

      constructor.delete()
    }

    /**
     * The preview deletes from the preview copy without configuring the plugin, so the diff shows
     * only the removal.
     */
    override fun generatePreview(project: Project, previewDescriptor: ProblemDescriptor): IntentionPreviewInfo {
      val constructor = previewDescriptor.psiElement?.parent as? KtSecondaryConstructor
                        ?: return IntentionPreviewInfo.EMPTY
      constructor.delete()
      return IntentionPreviewInfo.DIFF
    }
  }
}
