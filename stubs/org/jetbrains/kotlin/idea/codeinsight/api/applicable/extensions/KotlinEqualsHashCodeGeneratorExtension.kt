// Stand-in for the Kotlin plugin's extension point of the Generate equals/hashCode action: the
// templates, member filters and template context that an extension gives for a class.
package org.jetbrains.kotlin.idea.codeinsight.api.applicable.extensions

import org.jetbrains.java.generate.template.TemplateResource
import org.jetbrains.kotlin.analysis.api.KaSession
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtNamedDeclaration

interface KotlinEqualsHashCodeGeneratorExtension {
  val memberFilters: MemberFilters

  fun isApplicable(klass: KtClass): Boolean

  fun extraEqualsContext(session: KaSession, klass: KtClass): Map<String, Any>

  fun extraHashCodeContext(session: KaSession, klass: KtClass): Map<String, Any>

  fun alternativeDefaultTemplateFor(klass: KtClass): String?

  fun getTemplatesFor(klass: KtClass): List<TemplateResource>

  fun isExtensionTemplate(name: String): Boolean
}

interface MemberFilters {
  fun isApplicableForEqualsInClass(declaration: KtNamedDeclaration, ktClass: KtClass): Boolean

  fun isApplicableForHashCodeInClass(declaration: KtNamedDeclaration, ktClass: KtClass): Boolean
}
