package com.intellij.jpa.kotlin.inspections

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.jpa.kotlin.JpaKotlinBundle
import com.intellij.jpa.util.JpaUtil
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.util.TextRange
import org.jetbrains.kotlin.analysis.api.KaSession
import org.jetbrains.kotlin.analysis.api.symbols.KaClassSymbol
import org.jetbrains.kotlin.idea.base.psi.textRangeIn
import org.jetbrains.kotlin.idea.codeinsight.api.applicable.inspections.KotlinApplicableInspectionBase
import org.jetbrains.kotlin.idea.codeinsight.utils.KotlinEqualsHashCodeToStringSymbolUtils
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtVisitor
import org.jetbrains.kotlin.psi.classVisitor

/**
 * Flags a JPA entity declared as a data class whose primary constructor has an ID or EMBEDDED_ID
 * parameter; the offered fix drops the data modifier.
 */
class DataClassEntityWithoutOverridesInspection : KotlinApplicableInspectionBase<KtClass, MissingOverridesContext>() {
  override fun isApplicableByPsi(element: KtClass): Boolean {
    if (!element.isData()) return false
    // A class with no annotations can't be an entity, so this exits before the entity check runs.
    if (element.annotationEntries.isEmpty()) return false
    if (!element.isEntity()) return false

    val module = ModuleUtilCore.findModuleForPsiElement(element) ?: return false
    if (!JpaUtil.isJpaAvailable(module)) return false

    // No primary constructor, or one with no parameters, means no ID field can be found there.
    val primaryConstructorFields = element.primaryConstructor?.valueParameters ?: return false
    if (primaryConstructorFields.isEmpty()) return false

    return primaryConstructorFields.any { field ->
      field.hasAnnotation(JpaAnnotation.ID) || field.hasAnnotation(JpaAnnotation.EMBEDDED_ID)
    }
  }

  override fun InspectionManager.createProblemDescriptor(
    element: KtClass,
    context: MissingOverridesContext,
    rangeInElement: TextRange?,
    onTheFly: Boolean,
  ): ProblemDescriptor {
    return createProblemDescriptor(
      element,
      rangeInElement,
      JpaKotlinBundle.message("jpa.kotlin.data.class.entity.without.equals.hashcode.to.string.problem.descriptor"),
      ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
      onTheFly,
      DropDataModifierKeyword,
    )
  }

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): KtVisitor<*, *> =
    classVisitor { visitTargetElement(it, holder, isOnTheFly) }

  override fun KaSession.prepareContext(element: KtClass): MissingOverridesContext? {
    val classSymbol = element.symbol as? KaClassSymbol ?: return null

    val hasEquals = with(KotlinEqualsHashCodeToStringSymbolUtils) { findEqualsMethodForClass(classSymbol, false) } != null
    val hasHashCode = with(KotlinEqualsHashCodeToStringSymbolUtils) { findHashCodeMethodForClass(classSymbol, false) } != null
    val hasToString = with(KotlinEqualsHashCodeToStringSymbolUtils) { findToStringMethodForClass(classSymbol, false) } != null

    // Returning null reports nothing, so the problem appears when any one of the three functions
    // is not found.
    if (hasEquals && hasHashCode && hasToString) return null

    return MissingOverridesContext(null, null, null)
  }

  override fun getApplicableRanges(element: KtClass): List<TextRange> {
    // Highlights the data modifier, or the class name if there is none; an empty list leaves
    // nothing to highlight.
    val dataModifier = element.modifierList?.getModifier(KtTokens.DATA_KEYWORD)
                       ?: element.nameIdentifier
                       ?: return emptyList()

    return listOf(dataModifier.textRangeIn(element))
  }
}
