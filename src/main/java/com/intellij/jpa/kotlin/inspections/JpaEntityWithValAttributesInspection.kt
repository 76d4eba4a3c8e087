/*
 * Reports a JPA entity-like Kotlin class that declares `val` attributes and offers a quick fix
 * that rewrites them to `var`. A PSI-only check first requires a JPA annotation and at least one
 * `val` among the constructor parameters or properties. prepareContext then collects the `val`
 * keywords of the non-transient attributes as smart pointers, and the quick fix replaces exactly
 * those keywords. The warning is shown on the class name.
 */
package com.intellij.jpa.kotlin.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.codeInspection.util.InspectionMessage
import com.intellij.jpa.kotlin.JpaKotlinBundle
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.createSmartPointer
import org.jetbrains.kotlin.analysis.api.KaSession
import org.jetbrains.kotlin.idea.base.psi.textRangeIn
import org.jetbrains.kotlin.idea.codeinsight.api.applicable.inspections.KotlinApplicableInspectionBase
import org.jetbrains.kotlin.idea.codeinsight.api.applicable.inspections.KotlinModCommandQuickFix
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtAnnotated
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.KtValVarKeywordOwner
import org.jetbrains.kotlin.psi.KtVisitor
import org.jetbrains.kotlin.psi.classVisitor

class JpaEntityWithValAttributesInspection : KotlinApplicableInspectionBase.Simple<KtClass, JpaEntityWithValAttributesInspection.Context>() {

  /**
   * Smart pointers let the quick fix find the keywords later, after the analysis session has
   * ended.
   */
  class Context(val valKeywordPointers: List<SmartPsiElementPointer<PsiElement>>)

  override fun getProblemDescription(element: KtClass, context: Context): @InspectionMessage String {
    return JpaKotlinBundle.message("jpa.kotlin.jpa.entity.with.val.attributes.problem.descriptor")
  }

  override fun createQuickFix(element: KtClass, context: Context): KotlinModCommandQuickFix<KtClass> {
    return object : KotlinModCommandQuickFix<KtClass>() {
      override fun getFamilyName(): String =
        JpaKotlinBundle.message("jpa.kotlin.jpa.entity.with.val.attributes.quick.fix")

      // Turns every collected `val` keyword into `var`
      override fun applyFix(project: Project, element: KtClass, updater: ModPsiUpdater) {
        val factory = KtPsiFactory(project)
        // Each pointer is resolved, and pointers that no longer resolve are dropped. Each
        // remaining element is swapped for its writable copy from the updater, and its `val`
        // keyword is replaced with a freshly created `var` token.
        context.valKeywordPointers
          .mapNotNull { it.element }
          .map { updater.getWritable(it) }
          .forEach { it.replace(factory.createVarKeyword()) }
      }
    }
  }

  override fun buildVisitor(
    holder: ProblemsHolder,
    isOnTheFly: Boolean
  ): KtVisitor<*, *> = classVisitor {
    // Every class visited in the file is handed to the base class through visitTargetElement.
    visitTargetElement(it, holder, isOnTheFly)
  }

  override fun getApplicableRanges(element: KtClass): List<TextRange> {
    // The class name is highlighted, or the `class` keyword if there is no name identifier. If
    // both are missing, the list is empty and no range is highlighted.
    val nameIdentifier: PsiElement? = element.nameIdentifier
                                        ?: element.getClassKeyword()

    return listOfNotNull(nameIdentifier).map { it.textRangeIn(element) }
  }

  /**
   * Transient attributes are not examined here. A class whose only `val`s are transient passes
   * this check and is then dropped when prepareContext collects nothing.
   */
  override fun isApplicableByPsi(element: KtClass): Boolean {
    if (!isJpaEntityOrRelated(element)) return false
    // Constructor parameters are checked first, and the body properties are scanned only when no
    // parameter uses `val`.
    val anyValParameter = element.primaryConstructorParameters.any { getValKeyword(it) != null }
    if (!anyValParameter) {
      val anyValProperty = element.getProperties().any { getValKeyword(it) != null }
      if (!anyValProperty) return false
    }
    return true
  }


  private fun isJpaEntityOrRelated(aClass: KtClass): Boolean {
    return aClass.hasAnnotation(JpaAnnotation.ENTITY) || aClass.hasAnnotation(JpaAnnotation.MAPPED_SUPERCLASS) || aClass.hasAnnotation(
      JpaAnnotation.EMBEDDABLE)
  }

  /**
   * Returning null means no problem is reported. This happens for classes that are not entities,
   * mapped superclasses or embeddables, and when every `val` is transient.
   */
  override fun KaSession.prepareContext(element: KtClass): Context? {
    if (!isEntity(element)) {
      return null
    }

    val attrs = mutableListOf<PsiElement>()
    // Parameters come first, then body properties. For `class A(val id: Long, var n: String) { val
    // x = 1 }`, the keywords of id and x are collected.
    attrs.addAll(element.primaryConstructorParameters.mapNotNull { getValKeywordIfNonTransient(it) })
    attrs.addAll(element.getProperties().mapNotNull { getValKeywordIfNonTransient(it) })

    if (attrs.isEmpty()) {
      return null
    }

    return Context(attrs.map { it.createSmartPointer() })
  }

  private fun getValKeyword(property: KtValVarKeywordOwner): PsiElement? {
    val elem = property.valOrVarKeyword ?: return null
    // Only a keyword whose text is `val` counts. A `var`, or a parameter without either keyword,
    // yields null.
    return if (elem.text == KtTokens.VAL_KEYWORD.value) elem else null
  }

  private fun <T> KaSession.getValKeywordIfNonTransient(annotatedProperty: T): PsiElement?
    where T : KtAnnotated, T : KtValVarKeywordOwner {
    val valKeyword = getValKeyword(annotatedProperty) ?: return null
    // A `val` for which isTransientNonAttributeProperty holds is neither reported nor rewritten.
    return if (!isTransientNonAttributeProperty(annotatedProperty)) valKeyword else null
  }
}
