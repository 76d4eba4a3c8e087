/*
 * Flags a read-only `val` property or constructor parameter that carries a not-null annotation,
 * and offers a quick fix that turns it into `var`. The check runs only in modules where JPA is
 * available. The visitor sends every property and parameter to the base class's
 * `visitTargetElement`, which uses the cheap PSI filter, `prepareContext` in an analysis session
 * and the descriptor factory below. The `Unit` context only means "annotation found";
 * `prepareContext` returning null means nothing is reported.
 */
package com.intellij.jpa.kotlin.inspections

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.javaee.utils.JavaeeClass
import com.intellij.jpa.kotlin.JpaKotlinBundle
import com.intellij.jpa.util.JpaUtil
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.util.elementType
import org.jetbrains.kotlin.analysis.api.KaSession
import org.jetbrains.kotlin.analysis.api.symbols.KaClassKind
import org.jetbrains.kotlin.idea.base.psi.textRangeIn
import org.jetbrains.kotlin.idea.codeinsight.api.applicable.inspections.KotlinApplicableInspectionBase
import org.jetbrains.kotlin.idea.codeinsights.impl.base.quickFix.ChangeVariableMutabilityFix
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtCallableDeclaration
import org.jetbrains.kotlin.psi.KtParameter
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtValVarKeywordOwner
import org.jetbrains.kotlin.psi.KtVisitorVoid

class JpaImmutableNotNullablePropertyInspection<T> :
    KotlinApplicableInspectionBase<T, Unit>() where T : KtCallableDeclaration, T : KtValVarKeywordOwner {

    /**
     * A file with no module gives null here, and the `== true` comparison turns that into false.
     */
    override fun isAvailableForFile(file: PsiFile): Boolean =
        super.isAvailableForFile(file) && ModuleUtilCore.findModuleForPsiElement(file)?.let { JpaUtil.isJpaAvailable(it) } == true

    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): KtVisitorVoid {
        return object : KtVisitorVoid() {

            /**
             * The unchecked casts hold because both `KtProperty` and `KtParameter` implement
             * `KtCallableDeclaration` and `KtValVarKeywordOwner`, matching the bounds on `T`.
             */
            override fun visitProperty(property: KtProperty) {
                super.visitProperty(property)
                @Suppress("UNCHECKED_CAST")
                visitTargetElement(property as T)
            }

            override fun visitParameter(parameter: KtParameter) {
                super.visitParameter(parameter)
                @Suppress("UNCHECKED_CAST")
                visitTargetElement(parameter as T)
            }

            /**
             * The qualified call reaches the outer inspection's `visitTargetElement`, not this
             * helper, so it does not recurse.
             */
            private fun visitTargetElement(element: T) {
                this@JpaImmutableNotNullablePropertyInspection.visitTargetElement(element, holder, isOnTheFly)
            }
        }
    }

    /**
     * A parameter without `val`/`var` has a null keyword, so its element type is not `VAL_KEYWORD`
     * and it is rejected. Unannotated declarations are also dropped here, before any symbol
     * resolution.
     */
    override fun isApplicableByPsi(element: T): Boolean =
        super.isApplicableByPsi(element) &&
                element.valOrVarKeyword.elementType == KtTokens.VAL_KEYWORD &&
                element.annotationEntries.isNotEmpty()

    /**
     * The range is relative to the element, so only the `val` keyword is highlighted. A missing
     * keyword yields an empty list.
     */
    override fun getApplicableRanges(element: T): List<TextRange> =
        listOfNotNull(element.valOrVarKeyword).map { it.textRangeIn(element) }

    override fun KaSession.prepareContext(element: T): Unit? {
        // Each entry's type is resolved to its expanded class symbol and kept only if it is an
        // annotation class. Its class id then becomes a qualified name wrapped in `JavaeeClass`. A
        // null at any step counts as no match, and `any` stops at the first match.
        val hasNotNullAnnotation = element.annotationEntries.asSequence().any { annotationEntry ->
            annotationEntry.typeReference?.type?.expandedSymbol
                ?.takeIf { it.classKind == KaClassKind.ANNOTATION_CLASS }
                ?.classId
                ?.asFqNameString()
                ?.let { JavaeeClass.create(it) }
                ?.let { javaeeClass ->
                    when (javaeeClass) {
                        NotNull -> true
                        // A `NotNullList` entry counts only when it has at least one value
                        // argument.
                        NotNullList -> annotationEntry.valueArguments.isNotEmpty()
                        else -> false
                    }
                } == true
        }
        return if (hasNotNullAnnotation) Unit else null
    }

    override fun InspectionManager.createProblemDescriptor(
        element: T,
        context: Unit,
        rangeInElement: TextRange?,
        onTheFly: Boolean
    ): ProblemDescriptor {
        // `ChangeVariableMutabilityFix` with `true` rewrites the keyword to `var`. The cast
        // asserts that `LocalQuickFix.from` returned a non-null fix.
        return createProblemDescriptor(
            element,
            rangeInElement,
            JpaKotlinBundle.message("jpa.kotlin.immutable.not.nullable.property.inspection.problem.descriptor", NotNull),
            ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
            onTheFly,
            LocalQuickFix.from(ChangeVariableMutabilityFix(element, true)) as LocalQuickFix
        )
    }
}
