/*
 * Checks three JPA inspections. For each, one test covers a report, its highlighted text and its
 * first fix, and another covers the cases that must stay quiet or be counted. The fixes edit
 * module.files in place, so the file text can be read right after applying them.
 */
package com.intellij.jpa.kotlin

import host.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class InspectionsTest {
  /**
   * Bean Validation jar that holds jakarta's NotNull, added only where NotNull is checked.
   */
  private val validation = jarOf("jakarta.validation.constraints.NotNull")

  @Test
  fun `data class entity is reported on its data keyword and the fix drops it`() {
    val module = open("import jakarta.persistence.*\n@Entity\ndata class Person(@Id val id: Long, val name: String)")
    val problem = problems(module, "DataClassEntityWithoutOverrides").single()
    assertEquals("data", problem.highlighted)
    assertEquals("Remove 'data' modifier", problem.descriptor.fixes.single().getFamilyName())
    StandInHost.applyFirstFix(problem)
    // Dropping the modifier also joins the lines, so "@Entity", a line break and "data class"
    // become "@Entity class".
    assertEquals("import jakarta.persistence.*\n@Entity class Person(@Id val id: Long, val name: String)", module.files[0].text)
  }

  @Test
  fun `data class rules`() {
    val withoutJpa = open("import jakarta.persistence.*\n@Entity data class A(@Id val id: Long, val name: String)", emptyList())
    val notEntity = open("import jakarta.persistence.*\n@Embeddable data class A(@Id val id: Long, val name: String)")
    val onlyIds = open("import jakarta.persistence.*\n@Entity data class A(@Id val id: Long, @EmbeddedId val key: String)")
    val overrides = open(
      """
      import jakarta.persistence.*
      @Entity data class A(@Id val id: Long, val name: String) {
        override fun equals(other: Any?) = this === other
        override fun hashCode() = 1
        override fun toString() = "A"
      }
      """.trimIndent()
    )
    val onlyEquals = open("@jakarta.persistence.Entity data class A(val name: String) { override fun equals(other: Any?) = false }")
    // These stay quiet: no JPA jar, an Embeddable, only id properties, or all three of equals,
    // hashCode and toString overridden.
    listOf(withoutJpa, notEntity, onlyIds, overrides).forEach { assertEquals(0, problems(it, "DataClassEntityWithoutOverrides").size) }
    // Overriding equals alone does not silence the report.
    assertEquals(1, problems(onlyEquals, "DataClassEntityWithoutOverrides").size)
  }

  @Test
  fun `entity with val attributes is reported on its name and the fix leaves transient ones`() {
    // The short @Transient is not imported from jakarta.persistence, so it is Kotlin's own, yet
    // the fix is expected to leave it val as well.
    val module = open(
      """
      import jakarta.persistence.Entity
      @Entity
      class Person(val id: Long, @jakarta.persistence.Transient val cache: String, @Transient val lock: Any) {
        val name: String = ""
        var age: Int = 0
      }
      """.trimIndent()
    )
    val problem = problems(module, "JpaEntityWithValAttributes").single()
    assertEquals("Person", problem.highlighted)
    StandInHost.applyFirstFix(problem)
    val text = module.files[0].text
    // id and name turn var, age stays var, and both transient properties keep val.
    listOf("var id", "@jakarta.persistence.Transient val cache", "@Transient val lock", "var name", "var age").forEach {
      assertTrue(it in text, text)
    }
  }

  @Test
  fun `val attribute rules`() {
    // A val marked @Transient is not reported.
    val allTransient = open("import jakarta.persistence.*\n@Entity class A(@Transient val a: Int) { var b = 1 }")
    val notEntity = open("class A(val a: Int) { val b = 1 }")
    val mappedSuperclass = open("import jakarta.persistence.*\n@MappedSuperclass class A(val a: Int)\n@Embeddable class B(val b: Int)")
    listOf(allTransient, notEntity).forEach { assertEquals(0, problems(it, "JpaEntityWithValAttributes").size) }
    // One report each for the MappedSuperclass and the Embeddable class.
    assertEquals(2, problems(mappedSuperclass, "JpaEntityWithValAttributes").size)
  }

  @Test
  fun `val with NotNull is reported on val and the fix makes it var`() {
    // A plain class that is not an entity is still checked when NotNull is present.
    val module = open("import jakarta.validation.constraints.NotNull\nclass A { @NotNull val name: String = \"\" }", listOf(JPA, validation))
    val problem = problems(module, "JpaImmutableNotNullableProperty").single()
    assertEquals("val", problem.highlighted)
    assertEquals("Property with @NotNull is immutable: JPA cannot set it", problem.descriptor.descriptionTemplate)
    StandInHost.applyFirstFix(problem)
    // The fix swaps val for var and keeps the annotation.
    assertTrue("@NotNull var name" in module.files[0].text)
  }

  @Test
  fun `NotNull rules`() {
    val text = """
      import javax.validation.constraints.NotNull as Required
      import jakarta.validation.constraints.NotNull
      class A(@Required val a: String, @NotNull var b: String, @NotNull.List(NotNull()) val c: String, @NotNull.List val d: String, @NotNull e: String) {
        @Deprecated("") val f = ""
      }
      """.trimIndent()
    // Only a and c are reported: a carries javax NotNull under the alias Required, and c a
    // NotNull.List with an entry. b is var, d's list names nothing, e is no property and f lacks
    // NotNull.
    val reported = problems(open(text, listOf(JPA, validation, jarOf("javax.validation.constraints.NotNull"))), "JpaImmutableNotNullableProperty")
    assertEquals(listOf("a", "c"), reported.map { (it.descriptor.psiElement as org.jetbrains.kotlin.psi.KtParameter).name })
    // Without the JPA jar the inspection reports nothing, even with the validation jar present.
    assertEquals(0, problems(open(text, listOf(validation)), "JpaImmutableNotNullableProperty").size)
  }
}
