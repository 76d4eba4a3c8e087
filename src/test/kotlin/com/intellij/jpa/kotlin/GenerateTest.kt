/*
 * Runs StandInHost.generate on JPA classes and checks the rendered Kotlin: which members equals
 * and hashCode use, how an entity compares classes, and that a plain class gets nothing. The
 * helper prepends the jakarta.persistence and NaturalId imports, so the sources can use
 * annotations by short name.
 */
package com.intellij.jpa.kotlin

import com.intellij.psi.PsiErrorElement
import com.intellij.psi.util.PsiTreeUtil
import host.StandInHost
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GenerateTest {
  private fun generate(text: String, classpath: List<java.nio.file.Path> = listOf(JPA)) =
    StandInHost.generate(open("import jakarta.persistence.*\nimport org.hibernate.annotations.NaturalId\n$text", classpath))

  @Test
  fun `entity equals compares its id and hashCode hashes its class`() {
    val generated = generate("@Entity class Note(@Id var id: Long? = null, var text: String = \"\")")
    assertTrue(generated.startsWith("Note:\n"))
    // An entity's equals casts other and then compares the id alone.
    assertTrue("  other as Note\n  return id == other.id\n}" in generated, generated)
    assertTrue("val oEffectiveClass = other.javaClass" in generated, generated)
    assertTrue(generated.endsWith("override fun hashCode(): Int =\n  javaClass.hashCode()\n"), generated)
    // Wrapping the output in a class body and parsing it shows that the generated members are
    // valid Kotlin.
    val file = KtPsiFactory(StandInHost.project).createFile("class Note(val id: Long?) {\n${generated.removePrefix("Note:\n")}}")
    assertNull(PsiTreeUtil.findChildOfType(file, PsiErrorElement::class.java))
  }

  @Test
  fun `member filters and template context`() {
    // The @ManyToOne owner is left out of both methods.
    val embeddable = generate("@Embeddable class Address(var street: String, var city: String, @ManyToOne var owner: Any?)")
    assertTrue("return street == other.street && city == other.city\n" in embeddable, embeddable)
    assertTrue("java.util.Objects.hash(street, city)" in embeddable, embeddable)

    val ids = generate("@MappedSuperclass class Base(@EmbeddedId var key: String, @NaturalId var code: String, @Id var id: Long)")
    assertTrue("return key == other.key && code == other.code && id == other.id\n" in ids, ids)
    // equals uses all three ids, but hashCode drops the @Id one and keeps key and code.
    assertTrue("java.util.Objects.hash(key, code)" in ids, ids)

    // With HibernateProxy on the classpath, equals unwraps a proxy to its persistent class.
    val proxyAware = generate("@Entity class Note(@Id var id: Long)", listOf(JPA, jarOf("org.hibernate.proxy.HibernateProxy")))
    assertTrue("if (other is org.hibernate.proxy.HibernateProxy) other.hibernateLazyInitializer.persistentClass" in proxyAware, proxyAware)

    // A class outside JPA gets no extension, so generate writes not even a heading for it.
    assertEquals("", generate("class Plain(var a: Int)"))

    val extension = StandInHost.equalsHashCodeGenerators.single()
    // Only the base name, without " equals" or " hashCode", counts as the extension's template.
    assertTrue(extension.isExtensionTemplate("Kotlin JPA"))
    assertFalse(extension.isExtensionTemplate("Kotlin JPA equals"))
  }
}
