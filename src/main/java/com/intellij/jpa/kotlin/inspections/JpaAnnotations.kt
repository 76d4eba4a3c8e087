/*
 * Detects JPA, Hibernate and Bean Validation annotations on Kotlin declarations. Each
 * JpaAnnotation expands to one class ID under jakarta.persistence and one under javax.persistence,
 * and a check succeeds if either one is present. The receiver-only extensions make a syntactic
 * check through KotlinPsiHeuristics. The KaSession overloads resolve annotation types by default
 * and fall back to that syntactic check when withResolve is false.
 */
package com.intellij.jpa.kotlin.inspections

import com.intellij.javaee.utils.JavaeeClass
import org.jetbrains.kotlin.analysis.api.KaSession
import org.jetbrains.kotlin.idea.base.psi.KotlinPsiHeuristics
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.JvmStandardClassIds
import org.jetbrains.kotlin.psi.KtAnnotated
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtValVarKeywordOwner

/**
 * The two package prefixes are joined to a simple name with a dot to build classIds.
 */
const val JAKARTA_PREFIX = "jakarta.persistence"
const val JAVAX_PREFIX = "javax.persistence"
const val HIBERNATE_NATURAL_ID_FQN = "org.hibernate.annotations.NaturalId"
const val HIBERNATE_PROXY_FQN = "org.hibernate.proxy.HibernateProxy"
const val SPRING_DATA_PROXY_UTILS_FQN = "org.springframework.data.util.ProxyUtils"

/**
 * A JPA annotation, matched under both the Jakarta and the javax package.
 */
enum class JpaAnnotation(simpleName: String) {
  ID("Id"),
  EMBEDDED_ID("EmbeddedId"),
  ENTITY("Entity"),
  MAPPED_SUPERCLASS("MappedSuperclass"),
  EMBEDDABLE("Embeddable"),
  TRANSIENT("Transient"),
  MANY_TO_ONE("ManyToOne"),
  ONE_TO_MANY("OneToMany"),
  ONE_TO_ONE("OneToOne"),
  MANY_TO_MANY("ManyToMany");

  /**
   * For ID this yields jakarta.persistence.Id, then javax.persistence.Id.
   */
  val classIds: List<ClassId> = listOf(JAKARTA_PREFIX, JAVAX_PREFIX).map { ClassId.topLevel(FqName("$it.$simpleName")) }
}

// Bean Validation's @NotNull and its container @NotNull.List; JavaeeClass makes javax and jakarta alike.
internal val NotNull: JavaeeClass = JavaeeClass.create("jakarta.validation.constraints.NotNull")
internal val NotNullList: JavaeeClass = JavaeeClass.create("jakarta.validation.constraints.NotNull.List")

/**
 * This check is syntactic only; it uses no KaSession.
 */
internal fun KtAnnotated.hasNaturalIdAnnotation(): Boolean {
  return KotlinPsiHeuristics.hasAnnotation(this, FqName(HIBERNATE_NATURAL_ID_FQN))
}


fun KtAnnotated.hasAnnotation(jpaAnnotation: JpaAnnotation): Boolean {
  return jpaAnnotation.classIds.any { KotlinPsiHeuristics.hasAnnotation(this, it.asSingleFqName()) }
}


fun KtClass.isEntity(): Boolean {
  return hasAnnotation(JpaAnnotation.ENTITY)
}


fun KtClass.isMappedSuperclass(): Boolean {
  return hasAnnotation(JpaAnnotation.MAPPED_SUPERCLASS)
}


fun KtClass.isEmbeddable(): Boolean {
  return hasAnnotation(JpaAnnotation.EMBEDDABLE)
}


/**
 * Unlike KtClass.isEntity, this also accepts mapped superclasses and embeddables, checked in that
 * order.
 */
fun KaSession.isEntity(ktClass: KtClass): Boolean {
  return hasAnnotation(ktClass, JpaAnnotation.ENTITY) ||
         hasAnnotation(ktClass, JpaAnnotation.MAPPED_SUPERCLASS) ||
         hasAnnotation(ktClass, JpaAnnotation.EMBEDDABLE)
}

fun KaSession.hasAnnotation(
  annotated: KtAnnotated,
  jpaAnnotation: JpaAnnotation,
  withResolve: Boolean = true,
): Boolean {
  return jpaAnnotation.classIds.any {
    hasAnnotation(
      annotated,
      annotationClassId = it,
      withResolve,
    )
  }
}

fun KaSession.hasAnnotation(
  annotated: KtAnnotated,
  annotationClassId: ClassId,
  withResolve: Boolean = true,
): Boolean {
  // Skipping resolution avoids analysis work, but matching then goes by annotation name, not by
  // the resolved class.
  if (!withResolve) {
    return KotlinPsiHeuristics.hasAnnotation(
      annotated,
      annotationClassId.asSingleFqName(),
    )
  }

  val resolvedAnnotation = annotated.annotationEntries
    .firstOrNull { annotationEntry ->
      val typeReference = annotationEntry.typeReference
      // Uses expandedSymbol, so a typealias to the annotation still matches; an unresolved type
      // gives a null classId, which never matches.
      val classId = typeReference?.type?.expandedSymbol?.classId
      classId == annotationClassId
    }

  return resolvedAnnotation != null
}

fun <T> KaSession.isTransientNonAttributeProperty(annotatedProperty: T): Boolean
  where T : KtValVarKeywordOwner, T : KtAnnotated {
  return hasAnnotation(
    annotatedProperty,
    jpaAnnotation = JpaAnnotation.TRANSIENT,
  ) || hasAnnotation(
    annotatedProperty,
    annotationClassId = ClassId.topLevel(JvmStandardClassIds.TRANSIENT_ANNOTATION_FQ_NAME),
  )
}
