/*
 * Checks the inspections about the Kotlin JPA compiler plugin and the post-configurator, each on a
 * fresh module opened from one source line. One inspection flags a JPA class without a no-arg
 * constructor while the plugin is off. The other flags an empty no-arg constructor that the plugin
 * makes redundant. Whether the plugin is on is read from the module's FirNoArgExtensionRegistrar
 * extensions, which open adds for the "jpa" id and which fixes or configure add later.
 */
package com.intellij.jpa.kotlin

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import host.StandInHost
import org.jetbrains.kotlin.noarg.fir.FirNoArgExtensionRegistrar
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CompilerPluginTest {
  /**
   * Inspection short names as registered in plugin.xml; problems() keeps only the problems with
   * this name.
   */
  private val plugin = "KotlinJpaCompilerPlugin"
  private val redundant = "KotlinRedundantDefaultConstructorJpaCompilerPlugin"

  /**
   * 0 means the plugin is off and 1 that it is on; configuring twice must still give 1.
   */
  private fun configured(module: host.HostModule) = module.compilerPluginExtensions.filterIsInstance<FirNoArgExtensionRegistrar>()

  @Test
  fun `entity without no-arg constructor is reported and the fix configures the plugin`() {
    // open's defaults give the JPA jar and no compiler plugin, which is the one case the
    // inspection should report.
    val module = open("@jakarta.persistence.Entity class Book(var title: String)")
    val problem = problems(module, plugin).single()
    assertEquals("Configure the Kotlin JPA compiler plugin", problem.descriptor.fixes.single().getFamilyName())
    StandInHost.applyFirstFix(problem)
    assertTrue("jakarta.persistence.Entity" in configured(module).single().noArgAnnotationFqNames)
    // Once configured, neither inspection has anything left to report on this class.
    assertEquals(0, StandInHost.inspect(module).size)
  }

  @Test
  fun `plugin inspection rules`() {
    val emptyPrimary = open("@jakarta.persistence.Entity class A()")
    val noArgSecondary = open("@jakarta.persistence.Entity class A(var a: Int) { constructor(): this(0) }")
    val implicit = open("@jakarta.persistence.MappedSuperclass abstract class A")
    val notEntity = open("class A(var a: Int)")
    val withoutJpa = open("@jakarta.persistence.Entity class A(var a: Int)", emptyList())
    val alreadyConfigured = open("@jakarta.persistence.Entity class A(var a: Int)", compilerPlugins = listOf("jpa"))
    // Each case stays quiet because a no-arg primary or secondary constructor exists, or the class
    // without a primary constructor gets the implicit one, or the class is not JPA, or the JPA jar
    // is missing, or the plugin is already on.
    listOf(emptyPrimary, noArgSecondary, implicit, notEntity, withoutJpa, alreadyConfigured).forEach { assertEquals(0, problems(it, plugin).size) }
    // A MappedSuperclass with a parameter is reported just like an Entity.
    assertEquals(1, problems(open("@jakarta.persistence.MappedSuperclass abstract class A(var a: Int)"), plugin).size)
  }

  @Test
  fun `redundant constructor is removed, configuring the plugin first when it is not`() {
    // A body that holds only a comment still counts as empty.
    val text = "import jakarta.persistence.*\n@Entity class A {\n  constructor() { /* empty */ }\n}"
    val unconfigured = open(text)
    val problem = problems(unconfigured, redundant).single()
    assertEquals("constructor", problem.descriptor.psiElement.text)
    // The fix's name says it will also configure the plugin, since this module has the plugin off.
    assertEquals("Configure the Kotlin JPA compiler plugin and remove redundant constructor", problem.descriptor.fixes.single().getFamilyName())
    StandInHost.applyFirstFix(problem)
    assertEquals(1, configured(unconfigured).size)
    assertFalse("constructor" in unconfigured.files[0].text)

    // With the plugin already on, the same problem's fix only removes the constructor.
    val fix = problems(open(text, compilerPlugins = listOf("jpa")), redundant).single().descriptor.fixes.single()
    assertEquals("Remove redundant constructor", fix.getFamilyName())
  }

  @Test
  fun `redundant constructor rules and preview`() {
    val private = open("@jakarta.persistence.Entity class A(var a: Int) { private constructor() : this(0) }")
    val withBody = open("@jakarta.persistence.Entity class A(var a: Int) { constructor() : this(0) { println() } }")
    val withParameter = open("@jakarta.persistence.Entity class A { constructor(a: Int) }")
    val notEntity = open("class A { constructor() }")
    val withoutJpa = open("@jakarta.persistence.Entity class A { constructor() }", emptyList())
    // Private, non-empty, parameterised, non-JPA and JPA-less constructors are not reported.
    listOf(private, withBody, withParameter, notEntity, withoutJpa).forEach { assertEquals(0, problems(it, redundant).size) }

    val module = open("@jakarta.persistence.MappedSuperclass abstract class A { protected constructor() }")
    val problem = problems(module, redundant).single()
    // The preview answers DIFF and already leaves the module's file without the constructor, but
    // unlike the fix it adds no registrar, as the next two assertions expect.
    assertEquals(IntentionPreviewInfo.DIFF, problem.descriptor.fixes.single().generatePreview(StandInHost.project, problem.descriptor))
    assertFalse("constructor" in module.files[0].text)
    assertEquals(0, configured(module).size)
  }

  @Test
  fun `post-configurator configures a JPA module once`() {
    val module = open("class A")
    StandInHost.configure(module)
    // A second run must not add a second registrar.
    StandInHost.configure(module)
    assertEquals(1, configured(module).size)

    val withoutJpa = open("class A", emptyList())
    // Without the JPA jar, configure adds nothing.
    StandInHost.configure(withoutJpa)
    assertEquals(0, configured(withoutJpa).size)
  }
}
