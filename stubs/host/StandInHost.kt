// Stand-in host: plays the IDE's part for this plugin and no more. It reads META-INF/plugin.xml and
// creates what it registers, opens Kotlin files as one module, runs the inspections, their fixes, the
// post-configurators and the Generate equals/hashCode action, and prints what they give.
package host

import com.intellij.codeInsight.generation.EqualsHashCodeTemplatesManagerBase
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.core.CoreApplicationEnvironment
import com.intellij.mock.MockApplication
import com.intellij.mock.MockProject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.util.text.StringUtil
import com.intellij.pom.PomModel
import com.intellij.pom.PomModelAspect
import com.intellij.pom.PomTransaction
import com.intellij.pom.impl.PomTransactionBase
import com.intellij.pom.tree.TreeAspect
import com.intellij.psi.impl.source.tree.TreeCopyHandler
import com.intellij.psi.util.PsiTreeUtil
import org.apache.velocity.VelocityContext
import org.apache.velocity.app.VelocityEngine
import org.jetbrains.java.generate.template.TemplateResource
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.config.CommonConfigurationKeys
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.idea.codeinsight.api.applicable.extensions.KotlinEqualsHashCodeGeneratorExtension
import org.jetbrains.kotlin.idea.configuration.AbstractKotlinCompilerProjectPostConfigurator
import org.jetbrains.kotlin.idea.configuration.KotlinCompilerPluginProjectConfigurator
import org.jetbrains.kotlin.idea.configuration.inspections.AbstractKotlinCompilerPluginInspection
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.w3c.dom.Element
import java.io.File
import java.io.StringWriter
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory

object StandInHost {
  private val disposable = Disposer.newDisposable()
  val project: MockProject = createProject()
  private val pluginXml = javaClass.classLoader.getResource("META-INF/plugin.xml")!!
  private val descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pluginXml.openStream())

  /** Each registered inspection by its shortName. */
  val inspections: Map<String, LocalInspectionTool> =
    extensions("localInspection").associate { it.getAttribute("shortName") to create(it.getAttribute("implementationClass")) }
  val postConfigurators: List<AbstractKotlinCompilerProjectPostConfigurator> =
    extensions("kotlinCompilerProjectPostConfigurator").map { create(it.getAttribute("implementation")) }
  val equalsHashCodeGenerators: List<KotlinEqualsHashCodeGeneratorExtension> =
    extensions("equalsHashCodeGeneratorExtension").map { create(it.getAttribute("implementation")) }
  private val velocity = VelocityEngine().apply { init() }

  init {
    KotlinCompilerPluginProjectConfigurator.configurators += JpaCompilerPluginConfigurator
    registerLightServices()
  }

  class Problem(val shortName: String, val descriptor: ProblemDescriptor) {
    override fun toString(): String {
      val element = descriptor.psiElement
      val offset = element.textRange.startOffset + (descriptor.textRangeInElement?.startOffset ?: 0)
      val position = StringUtil.offsetToLineColumn(element.containingFile.text, offset)
      val fixes = descriptor.fixes.joinToString("; ") { it.getFamilyName() }
      return "${element.containingFile.name}:${position.line + 1}:${position.column + 1}: $shortName: ${descriptor.descriptionTemplate} [fix: $fixes]"
    }
  }

  /** Opens the files (name to text) as one module over those libraries and compiler plugins. */
  fun open(files: Map<String, String>, classpath: List<Path> = emptyList(), compilerPlugins: List<String> = emptyList()): HostModule {
    val module = HostModule(project, "main", classpath)
    compilerPlugins.forEach {
      require(it == JpaCompilerPluginConfigurator.kotlinCompilerPluginId) { "unknown compiler plugin: $it" }
      module.compilerPluginExtensions += JpaCompilerPluginConfigurator.registrar()
    }
    files.forEach { (name, text) ->
      module.files += KtPsiFactory(project).createFile(name, text).also { it.putUserData(HostModule.KEY, module) }
    }
    return module
  }

  /** Runs each inspection that is available for a file over every element of that file. */
  fun inspect(module: HostModule): List<Problem> = module.files.flatMap { file ->
    inspections.filterValues { it.isAvailableForFile(file) }.flatMap { (shortName, inspection) ->
      val holder = ProblemsHolder(InspectionManager(project))
      // Always passes false for isOnTheFly, as a batch run does, whereas the editor's highlighting
      // passes true.
      val visitor = inspection.buildVisitor(holder, false)
      PsiTreeUtil.processElements(file) { it.accept(visitor); true }
      holder.results.map { Problem(shortName, it) }
    }
  }

  fun applyFirstFix(problem: Problem) {
    val descriptor = problem.descriptor
    // Applies only the first fix, and skips a problem whose element an earlier fix made invalid;
    // in the IDE the user picks which fix to apply.
    if (descriptor.psiElement.isValid) descriptor.fixes.firstOrNull()?.applyFix(project, descriptor)
  }

  /** What the IDE does once Kotlin is configured in a module: each applicable post-configurator configures its plugin. */
  fun configure(module: HostModule) {
    postConfigurators.filter { it.isApplicable(module) }.forEach {
      AbstractKotlinCompilerPluginInspection.configureCompilerPlugin(project, module, it.kotlinCompilerPluginId)
    }
  }

  /** The Generate equals/hashCode action on each class of the module's files, with the first extension that applies. */
  fun generate(module: HostModule): String = buildString {
    // Runs on every class of every file at once, where the IDE's action works on the one class at
    // the caret.
    for (klass in module.files.flatMap { PsiTreeUtil.findChildrenOfType(it, KtClass::class.java) }) {
      val extension = equalsHashCodeGenerators.firstOrNull { it.isApplicable(klass) } ?: continue
      val templateName = extension.alternativeDefaultTemplateFor(klass) ?: continue
      val templates = extension.getTemplatesFor(klass).filter { EqualsHashCodeTemplatesManagerBase.getTemplateBaseName(it) == templateName }
      // Every member that passes the extension's filters is used, while the IDE's wizard lets the
      // user choose the members.
      val members = klass.primaryConstructorParameters.filter { it.hasValOrVar() } + klass.getProperties()
      val filters = extension.memberFilters
      analyze(klass) {
        appendLine("${klass.name}:")
        appendLine(render(templates.first { it.fileName.endsWith(" equals") }, klass,
                          members.filter { filters.isApplicableForEqualsInClass(it, klass) }, extension.extraEqualsContext(this, klass)))
        appendLine(render(templates.first { it.fileName.endsWith(" hashCode") }, klass,
                          members.filter { filters.isApplicableForHashCodeInClass(it, klass) }, extension.extraHashCodeContext(this, klass)))
      }
    }
  }

  private fun render(template: TemplateResource, klass: KtClass, members: List<Any>, extra: Map<String, Any>): String {
    val context = VelocityContext(mutableMapOf("class" to klass, "members" to members) + extra)
    return StringWriter().also { velocity.evaluate(context, it, template.fileName, template.template) }.toString().trim()
  }

  private fun createProject(): MockProject {
    val configuration = CompilerConfiguration().apply {
      put(CommonConfigurationKeys.MESSAGE_COLLECTOR_KEY, MessageCollector.NONE)
      put(CommonConfigurationKeys.MODULE_NAME, "main")
    }
    val environment = KotlinCoreEnvironment.createForProduction(disposable, configuration, EnvironmentConfigFiles.JVM_CONFIG_FILES)
    val project = environment.project as MockProject
    // PSI edits run as transactions of a PomModel with a TreeAspect, and copy trees through the
    // treeCopyHandler extension point.
    project.registerService(PomModel::class.java, object : UserDataHolderBase(), PomModel {
      @Suppress("UNCHECKED_CAST")
      override fun <T : PomModelAspect> getModelAspect(aspect: Class<T>): T? = if (aspect == TreeAspect::class.java) TreeAspect() as T else null

      override fun runTransaction(transaction: PomTransaction) = (transaction as PomTransactionBase).run()
    })
    CoreApplicationEnvironment.registerExtensionPoint(
      ApplicationManager.getApplication().extensionArea, "com.intellij.treeCopyHandler", TreeCopyHandler::class.java,
    )
    return project
  }

  private fun extensions(name: String): List<Element> =
    descriptor.getElementsByTagName(name).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }

  private fun <T> create(className: String): T {
    @Suppress("UNCHECKED_CAST")
    return Class.forName(className).getDeclaredConstructor().newInstance() as T
  }

  /** As the IDE does for light services: each @Service(APP) class of the plugin, created on first request. */
  private fun registerLightServices() {
    val root = Path.of(pluginXml.toURI()).parent.parent
    Files.walk(root).use { paths ->
      paths.filter { it.toString().endsWith(".class") }.forEach { path ->
        val cls = Class.forName(root.relativize(path).toString().removeSuffix(".class").replace(File.separatorChar, '.'), false, javaClass.classLoader)
        // Only application-level light services are registered here, while the IDE also creates
        // project-level ones for each project.
        if (cls.getAnnotation(Service::class.java)?.value?.contains(Service.Level.APP) == true) {
          @Suppress("UNCHECKED_CAST")
          (ApplicationManager.getApplication() as MockApplication).registerService(cls as Class<Any>)
        }
      }
    }
  }

  @JvmStatic
  fun main(args: Array<String>) {
    val files = mutableListOf<Path>()
    val classpath = mutableListOf<Path>()
    val compilerPlugins = mutableListOf<String>()
    val flags = mutableSetOf<String>()
    val arguments = args.iterator()
    for (argument in arguments) {
      when (argument) {
        "--classpath" -> arguments.next().split(File.pathSeparator).filter { it.isNotEmpty() }.mapTo(classpath) { Path.of(it) }
        "--compiler-plugin" -> compilerPlugins += arguments.next()
        "--configure", "--fix", "--generate" -> flags += argument
        else -> files.add(Path.of(argument))
      }
    }
    val module = open(files.associate { it.fileName.toString() to Files.readString(it) }, classpath, compilerPlugins)
    if ("--configure" in flags) configure(module)
    if ("--generate" in flags) {
      print(generate(module))
    }
    else {
      val problems = inspect(module)
      problems.forEach(::println)
      println("${problems.size} problem(s)")
      if ("--fix" in flags) {
        val before = module.files.associateWith { it.text }
        problems.forEach(::applyFirstFix)
        module.files.filter { it.text != before[it] }.forEach { println("--- ${it.name} after fixes\n${it.text}") }
      }
    }
    Disposer.dispose(disposable)
  }
}
