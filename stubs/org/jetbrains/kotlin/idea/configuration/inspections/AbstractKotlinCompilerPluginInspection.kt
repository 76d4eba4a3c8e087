// Stand-in for the Kotlin plugin's inspection base for a compiler plugin that a file needs: one
// problem on the file, with a fix that configures the plugin for the file's module.
package org.jetbrains.kotlin.idea.configuration.inspections

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import host.HostModule
import org.jetbrains.kotlin.fir.extensions.FirExtensionRegistrarAdapter
import org.jetbrains.kotlin.idea.configuration.KotlinCompilerPluginProjectConfigurator
import org.jetbrains.kotlin.psi.KtFile

abstract class AbstractKotlinCompilerPluginInspection(private val kotlinCompilerPluginId: String) : LocalInspectionTool() {
  protected abstract fun getDescriptionTemplate(): String

  protected abstract fun getFamilyName(): String

  protected abstract fun isAvailableForFileInModule(ktFile: KtFile, module: Module): Boolean

  protected abstract fun isCompilerPluginRequired(file: KtFile): Boolean

  override fun isAvailableForFile(file: PsiFile): Boolean = isAvailableForFile(file, ::isAvailableForFileInModule)

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = object : PsiElementVisitor() {
    override fun visitFile(file: PsiFile) {
      if (file is KtFile && isCompilerPluginRequired(file)) {
        holder.registerProblem(file, getDescriptionTemplate(), ConfigureCompilerPluginFix(kotlinCompilerPluginId, getFamilyName()))
      }
    }
  }

  protected fun compilerPluginProjectConfigurators(module: Module): List<KotlinCompilerPluginProjectConfigurator> =
    KotlinCompilerPluginProjectConfigurator.compilerPluginProjectConfigurators(kotlinCompilerPluginId, module)

  protected fun KtFile.hasCompilerPluginExtension(filter: (FirExtensionRegistrarAdapter) -> Boolean): Boolean =
    hasCompilerPluginExtension(this, filter)

  private class ConfigureCompilerPluginFix(private val pluginId: String, private val name: String) : LocalQuickFix {
    override fun getFamilyName(): String = name

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
      val module = ModuleUtilCore.findModuleForPsiElement(descriptor.psiElement) ?: return
      configureCompilerPlugin(project, module, pluginId)
    }
  }

  companion object {
    fun isAvailableForFile(file: PsiFile, filter: (KtFile, Module) -> Boolean): Boolean {
      val module = ModuleUtilCore.findModuleForPsiElement(file) ?: return false
      return file is KtFile && filter(file, module)
    }

    fun hasCompilerPluginExtension(ktFile: KtFile, filter: (FirExtensionRegistrarAdapter) -> Boolean): Boolean =
      (ModuleUtilCore.findModuleForPsiElement(ktFile) as? HostModule)?.compilerPluginExtensions?.any(filter) == true

    fun configureCompilerPlugin(project: Project, module: Module, pluginId: String) {
      KotlinCompilerPluginProjectConfigurator.compilerPluginProjectConfigurators(pluginId, module).forEach { it.configureModule(module) }
    }
  }
}
