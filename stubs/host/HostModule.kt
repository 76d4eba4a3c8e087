// Stand-in host's module (the IDE's Module): the Kotlin files that the host opened together, their
// libraries (the jars it was given, plus the Kotlin standard library; never the host's own classpath)
// and their compiler plugin extensions.
package host

import com.intellij.mock.MockComponentManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.search.GlobalSearchScope
import org.jetbrains.kotlin.fir.extensions.FirExtensionRegistrarAdapter
import org.jetbrains.kotlin.idea.configuration.KotlinCompilerPluginProjectConfigurator
import org.jetbrains.kotlin.noarg.fir.FirNoArgExtensionRegistrar
import org.jetbrains.kotlin.psi.KtFile
import java.net.URLClassLoader
import java.nio.file.Path

class HostModule(private val project: Project, private val moduleName: String, libraries: List<Path>) :
  MockComponentManager(null, project), Module {
  val files: MutableList<KtFile> = mutableListOf()
  val compilerPluginExtensions: MutableList<FirExtensionRegistrarAdapter> = mutableListOf()
  private val classLoader = URLClassLoader(
    (libraries.map { it.toUri().toURL() } + KotlinVersion::class.java.protectionDomain.codeSource.location).toTypedArray(),
    null,
  )

  /** The library class of that qualified name; a nested class's name holds its outer class's name. */
  fun findLibraryClass(fqName: String): Class<*>? {
    val parts = fqName.split('.')
    return (parts.size downTo 1).firstNotNullOfOrNull { packageParts ->
      val binaryName = parts.take(packageParts).joinToString(".") + parts.drop(packageParts).joinToString("") { "$$it" }
      try {
        Class.forName(binaryName, false, classLoader)
      }
      catch (e: ClassNotFoundException) {
        null
      }
    }
  }

  override fun getProject(): Project = project

  override fun getName(): String = moduleName

  /**
   * Every scope is empty here, while the IDE's Module gives scopes over its files, libraries and
   * dependencies.
   */
  override fun getModuleScope(): GlobalSearchScope = GlobalSearchScope.EMPTY_SCOPE

  override fun getModuleWithLibrariesScope(): GlobalSearchScope = GlobalSearchScope.EMPTY_SCOPE

  override fun getModuleWithDependenciesScope(): GlobalSearchScope = GlobalSearchScope.EMPTY_SCOPE

  override fun getModuleWithDependenciesAndLibrariesScope(includeTests: Boolean): GlobalSearchScope = GlobalSearchScope.EMPTY_SCOPE

  override fun getModuleWithDependentsScope(): GlobalSearchScope = GlobalSearchScope.EMPTY_SCOPE

  override fun getModuleTestsWithDependentsScope(): GlobalSearchScope = GlobalSearchScope.EMPTY_SCOPE

  override fun getModuleRuntimeScope(includeTests: Boolean): GlobalSearchScope = GlobalSearchScope.EMPTY_SCOPE

  override fun toString(): String = "module $moduleName"

  companion object {
    val KEY: Key<HostModule> = Key.create("host.module")
  }
}

/** The host's build support for the "jpa" compiler plugin: the no-arg plugin for the JPA annotations. */
object JpaCompilerPluginConfigurator : KotlinCompilerPluginProjectConfigurator {
  override val kotlinCompilerPluginId: String = "jpa"

  fun registrar(): FirNoArgExtensionRegistrar = FirNoArgExtensionRegistrar(
    listOf("jakarta.persistence", "javax.persistence").flatMap { prefix ->
      listOf("Entity", "Embeddable", "MappedSuperclass").map { "$prefix.$it" }
    }
  )

  override fun configureModule(module: Module) {
    val extensions = (module as HostModule).compilerPluginExtensions
    if (extensions.any { it is FirNoArgExtensionRegistrar }) return
    val registrar = registrar()
    extensions += registrar
    println("configured compiler plugin \"jpa\" in $module: no-arg constructors for ${registrar.noArgAnnotationFqNames}")
  }
}
