/*
 * Offers the Kotlin compiler-plugin post-configuration for the "jpa" key on a module only when
 * three things hold: JPA is available there, at least one compiler plugin project configurator
 * exists for it, and no FirNoArgExtensionRegistrar is registered yet.
 */
package com.intellij.jpa.kotlin.configuration

import com.intellij.jpa.util.JpaUtil
import com.intellij.openapi.module.Module
import org.jetbrains.kotlin.fir.extensions.FirExtensionRegistrarAdapter
import org.jetbrains.kotlin.idea.configuration.AbstractKotlinCompilerProjectPostConfigurator
import org.jetbrains.kotlin.noarg.fir.FirNoArgExtensionRegistrar

class KotlinJpaCompilerPluginProjectConfigurator : AbstractKotlinCompilerProjectPostConfigurator("jpa") {
  override fun isApplicable(module: Module): Boolean {
    return JpaUtil.isJpaAvailable(module) &&
           compilerPluginProjectConfigurators(module).isNotEmpty() &&
           !hasCompilerPluginExtension(module) { it is FirNoArgExtensionRegistrar }
  }
}
