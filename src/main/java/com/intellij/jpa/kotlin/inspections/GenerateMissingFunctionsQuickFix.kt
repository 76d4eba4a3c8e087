/*
 * Quick fix that adds generated functions to a Kotlin class, taking their source text from a
 * MissingOverridesContext. The family name lists each function whose text is non-null. applyFix
 * parses the equals and then the hashCode text into functions and appends each at the end of the
 * class body. It then shortens the references in the inserted functions.
 */
package com.intellij.jpa.kotlin.inspections

import com.intellij.jpa.kotlin.JpaKotlinBundle
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.idea.base.codeInsight.ShortenReferencesFacility
import org.jetbrains.kotlin.idea.codeinsight.api.applicable.inspections.KotlinModCommandQuickFix
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtClassBody
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.getOrCreateBody

internal class GenerateMissingFunctionsQuickFix(
  val context: MissingOverridesContext,
) : KotlinModCommandQuickFix<KtClass>() {

  override fun getFamilyName(): String {
    // Example: with equalsText and toStringText set and hashCodeText null, the list reads
    // 'equals', 'toString'.
    val missingFunctionsNames: String = listOfNotNull(
      "equals".takeIf { context.equalsText != null },
      "hashCode".takeIf { context.hashCodeText != null },
      "toString".takeIf { context.toStringText != null }
    ).joinToString(", ") { "'$it'" }

    return JpaKotlinBundle.message(
      "jpa.kotlin.data.class.entity.without.equals.hashcode.to.string.quickfix.generate.missing.functions",
      missingFunctionsNames
    )
  }

  override fun applyFix(
    project: Project,
    element: KtClass,
    updater: ModPsiUpdater,
  ) {
    // Adding equals first places hashCode after it, because each insertion goes after the last
    // member. A null text skips that function.
    val newEquals = context.equalsText?.let { element.addClassFunction(it) }
    val newHashCode = context.hashCodeText?.let { element.addClassFunction(it) }

    // Shortening runs on the inserted copies returned by addClassFunction, so qualified names in
    // the template text are shortened where they now sit in the class.
    val shortenReferences = ShortenReferencesFacility.getInstance()
    newEquals?.let(shortenReferences::shorten)
    newHashCode?.let(shortenReferences::shorten)
  }

  private fun KtClass.addClassFunction(function: String): KtFunction {
    val ktFunction: KtFunction = KtPsiFactory.contextual(this).createFunction(function)
    val classBody: KtClassBody = getOrCreateBody()
    // Uses the body's last child when the body has no closing brace.
    val rBrace: PsiElement = classBody.rBrace ?: classBody.lastChild
    // The anchor is the last non-whitespace element before the brace, such as the previous member,
    // or the opening brace when the body is empty.
    val anchor: PsiElement? = PsiTreeUtil.skipSiblingsBackward(rBrace, PsiWhiteSpace::class.java)

    // When an error element follows the anchor, the function goes before the anchor rather than
    // between the anchor and the error element.
    return if (anchor?.nextSibling is PsiErrorElement) {
      classBody.addBefore(ktFunction, anchor) as KtNamedFunction
    } else {
      classBody.addAfter(ktFunction, anchor) as KtNamedFunction
    }
  }
}
