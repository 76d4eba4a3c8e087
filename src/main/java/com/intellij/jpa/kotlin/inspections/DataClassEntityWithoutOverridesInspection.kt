/*
 * Reports a JPA entity written as a Kotlin data class that does not declare all of equals,
 * hashCode and toString. The check runs in three stages. isApplicableByPsi filters on PSI alone.
 * prepareContext then uses the analysis session to look the three functions up on the class
 * symbol. getApplicableRanges chooses the highlighted range. The reported problem always carries
 * DropDataModifierKeyword as its fix.
 */
package com.intellij.jpa.kotlin.inspections

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.jpa.kotlin.JpaKotlinBundle
import com.intellij.jpa.util.JpaUtil
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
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
 * Carries generated source text for each function; GenerateMissingFunctionsQuickFix treats a null
 * field as a function it should not add.
 */
class MissingOverridesContext(val equalsText: String?, val hashCodeText: String?, val toStringText: String?)

/**
 * Flags a JPA entity declared as a data class whose primary constructor has a parameter with
 * neither ID nor EMBEDDED_ID; the offered fix drops the data modifier.
 */
internal class DataClassEntityWithoutOverridesInspection :
    KotlinApplicableInspectionBase<KtClass, MissingOverridesContext>() {

  override fun isApplicableByPsi(element: KtClass): Boolean {
    if (!element.isData()) return false
    if (element.annotationEntries.isEmpty()) return false
    if (!element.isEntity()) return false
    // A class with no module found is not inspected, since JPA availability is checked per module.
    val module = ModuleUtilCore.findModuleForPsiElement(element) ?: return false
    if (!JpaUtil.isJpaAvailable(module)) return false

    val constructor = element.primaryConstructor ?: return false
    val valueParameters = constructor.valueParameters
    if (valueParameters.isEmpty()) return false
    // Applicability triggers as soon as one parameter has neither annotation. For example, (@Id
    // val id: Long, val name: String) is flagged because of name, while (@Id val id: Long) alone
    // is not.
    valueParameters.forEach {
      if (!it.hasAnnotation(JpaAnnotation.ID) && !it.hasAnnotation(JpaAnnotation.EMBEDDED_ID)) {
        return true
      }
    }
    return false
  }

  /**
   * The message is fixed and the context is not read here, so every report offers only the
   * remove-data fix.
   */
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
        DropDataModifierKeyword
    )
  }

  override fun buildVisitor(
      holder: ProblemsHolder,
      isOnTheFly: Boolean,
  ): KtVisitor<*, *> {
    return classVisitor { element -> visitTargetElement(element, holder, isOnTheFly) }
  }

  override fun KaSession.prepareContext(element: KtClass): MissingOverridesContext? {
    val classSymbol = element.symbol as? KaClassSymbol ?: return null
    val hasEquals = KotlinEqualsHashCodeToStringSymbolUtils.findEqualsMethodForClass(this, classSymbol, false) != null
    val hasHashCode = KotlinEqualsHashCodeToStringSymbolUtils.findHashCodeMethodForClass(this, classSymbol, false) != null
    val hasToString = KotlinEqualsHashCodeToStringSymbolUtils.findToStringMethodForClass(this, classSymbol, false) != null

    // Returning null means nothing is reported. If even one of the three is missing, an empty
    // context is returned and the class is reported.
    if (hasEquals && hasHashCode && hasToString) {
      return null
    }

    return MissingOverridesContext(null, null, null)
  }

  override fun getApplicableRanges(element: KtClass): List<TextRange> {
    // Highlights the data keyword, falling back to the class name; if neither exists, no range is
    // returned and nothing is highlighted.
    val targetModifier: PsiElement = element.modifierList?.getModifier(KtTokens.DATA_KEYWORD)
                                     ?: element.nameIdentifier
                                     ?: return emptyList()

    return listOf(targetModifier.textRangeIn(element))
  }
}
