package com.intellij.jpa.kotlin.inspections

import com.intellij.jpa.kotlin.JpaKotlinBundle
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.idea.base.codeInsight.ShortenReferencesFacility
import org.jetbrains.kotlin.idea.codeinsight.api.applicable.inspections.KotlinModCommandQuickFix
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.getOrCreateBody

/**
 * Adds the functions whose text is set in the context.
 */
internal class GenerateMissingFunctionsQuickFix(val context: MissingOverridesContext) : KotlinModCommandQuickFix<KtClass>() {
  override fun getFamilyName(): String {
    // Only functions with non-null text are named, e.g. equals and hashCode set gives "'equals',
    // 'hashCode'".
    val missingFunctionsNames = listOfNotNull(
      "equals".takeIf { context.equalsText != null },
      "hashCode".takeIf { context.hashCodeText != null },
      "toString".takeIf { context.toStringText != null },
    )

    return JpaKotlinBundle.message(
      "jpa.kotlin.data.class.entity.without.equals.hashcode.to.string.quickfix.generate.missing.functions",
      missingFunctionsNames.joinToString(", ") { "'$it'" }
    )
  }

  override fun applyFix(
    project: Project,
    element: KtClass,
    updater: ModPsiUpdater,
  ) {
    val newEquals = context.equalsText?.let { addClassFunction(element, it) }
    val newHashCode = context.hashCodeText?.let { addClassFunction(element, it) }

    // Shortening runs after insertion, on the functions as added to the class.
    val shorteningFacility = ShortenReferencesFacility.getInstance()

    newEquals?.let { shorteningFacility.shorten(it) }
    newHashCode?.let { shorteningFacility.shorten(it) }
  }

  private fun addClassFunction(ktClass: KtClass, functionText: String): KtFunction {
    val psiFactory = KtPsiFactory.contextual(ktClass)
    val generatedFunction = psiFactory.createFunction(functionText)
    val body = ktClass.getOrCreateBody()
    // Falls back to the last child when the body has no closing brace.
    val anchor = body.rBrace ?: body.lastChild
    // Last non-whitespace element before the closing brace
    val anchorBefore = PsiTreeUtil.skipSiblingsBackward(anchor!!, PsiWhiteSpace::class.java)

    // If a parse error follows the last non-whitespace element, the function goes before that
    // element instead of after it.
    val result = if (anchorBefore?.nextSibling is PsiErrorElement) {
      body.addBefore(generatedFunction, anchorBefore)
    } else {
      body.addAfter(generatedFunction, anchorBefore)
    }

    return result as KtNamedFunction
  }
}
