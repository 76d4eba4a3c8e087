/*
 * Suggests enabling the Kotlin JPA compiler plugin when a file has a top-level entity or mapped
 * superclass without a no-argument constructor. The suggestion applies only where JPA is
 * available, a configurator can add the plugin, and no no-arg extension is active.
 */
package com.intellij.jpa.kotlin.inspections

import com.intellij.codeInspection.util.IntentionName
import com.intellij.jpa.kotlin.JpaKotlinBundle
import com.intellij.jpa.util.JpaUtil
import com.intellij.openapi.module.Module
import org.jetbrains.annotations.Nls
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.api.symbols.KaClassSymbol
import org.jetbrains.kotlin.idea.configuration.inspections.AbstractKotlinCompilerPluginInspection
import org.jetbrains.kotlin.noarg.fir.FirNoArgExtensionRegistrar
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtFile

class KotlinJpaCompilerPluginInspection : AbstractKotlinCompilerPluginInspection("jpa") {
  @Nls
  override fun getDescriptionTemplate() = JpaKotlinBundle.message("jpa.kotlin.no.kotlin.jpa.compiler.plugin.inspection.problem.descriptor")

  @IntentionName
  override fun getFamilyName() = JpaKotlinBundle.message("jpa.kotlin.no.kotlin.jpa.compiler.plugin.inspection.problem.quick.fix")

  /**
   * All three conditions must hold, so a file that already has FirNoArgExtensionRegistrar never
   * gets the suggestion.
   */
  override fun isAvailableForFileInModule(ktFile: KtFile, module: Module): Boolean = JpaUtil.isJpaAvailable(module) &&
                                                                                     compilerPluginProjectConfigurators(module).isNotEmpty() &&
                                                                                     !ktFile.hasCompilerPluginExtension { it is FirNoArgExtensionRegistrar }

  override fun isCompilerPluginRequired(file: KtFile): Boolean {
    // Only top-level declarations of the file are examined, so nested classes are ignored.
    return file.declarations.filterIsInstance<KtClass>().any {
      val parameters = it.primaryConstructor?.valueParameterList?.parameters
      // An empty primary constructor such as `class A()` already provides the no-arg constructor.
      // Without a primary constructor, parameters is null and the class goes on to the next
      // checks.
      if (parameters != null && parameters.isEmpty()) return@any false

      // The same holds for any secondary constructor with no parameters. A missing parameter list
      // counts as non-empty.
      if (it.secondaryConstructors.any { it.valueParameterList?.parameters?.isEmpty() ?: false }) return@any false

      isApplicable(it)
    }
  }

  private fun isApplicable(ktClass: KtClass): Boolean {
    if (!ktClass.isEntity() && !ktClass.isMappedSuperclass()) return false

    return analyze(ktClass) {
      val classSymbol = ktClass.symbol as? KaClassSymbol ?: return@analyze false
      // Constructors are read from the resolved symbol. For `@Entity class User(val id: Long)`,
      // the only constructor has one parameter, so the plugin is reported as required.
      val noArgCtorExist = classSymbol.combinedMemberScope.constructors.any { it.valueParameters.isEmpty() }

      !noArgCtorExist
    }
  }
}
