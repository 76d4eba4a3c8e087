// Stand-in for the Kotlin plugin's configuration of compiler plugins in a module's build: the
// configurators that the host provides, and the base of a post-configurator that the host runs for a
// module once Kotlin is configured there.
package org.jetbrains.kotlin.idea.configuration

import com.intellij.openapi.module.Module
import host.HostModule
import org.jetbrains.kotlin.fir.extensions.FirExtensionRegistrarAdapter

interface KotlinCompilerPluginProjectConfigurator {
  val kotlinCompilerPluginId: String

  /** Adds the compiler plugin to the module's build. */
  fun configureModule(module: Module)

  companion object {
    /** Filled by the host: one configurator for each compiler plugin that its builds can add. */
    val configurators: MutableList<KotlinCompilerPluginProjectConfigurator> = mutableListOf()

    fun compilerPluginProjectConfigurators(pluginId: String, module: Module): List<KotlinCompilerPluginProjectConfigurator> =
      configurators.filter { it.kotlinCompilerPluginId == pluginId }
  }
}

abstract class AbstractKotlinCompilerProjectPostConfigurator(val kotlinCompilerPluginId: String) {
  abstract fun isApplicable(module: Module): Boolean

  fun compilerPluginProjectConfigurators(module: Module): List<KotlinCompilerPluginProjectConfigurator> =
    KotlinCompilerPluginProjectConfigurator.compilerPluginProjectConfigurators(kotlinCompilerPluginId, module)

  fun hasCompilerPluginExtension(module: Module, filter: (FirExtensionRegistrarAdapter) -> Boolean): Boolean =
    (module as? HostModule)?.compilerPluginExtensions?.any(filter) == true
}
