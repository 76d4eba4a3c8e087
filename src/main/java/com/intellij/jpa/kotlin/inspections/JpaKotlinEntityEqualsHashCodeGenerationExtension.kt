/*
 * Extends Kotlin equals/hashCode generation for classes annotated as JPA entity, mapped superclass
 * or embeddable. For such classes it supplies templates from `JpaKotlinTemplateManager` and that
 * manager's base template as the default. It also adds template variables saying whether the
 * Hibernate proxy class and the Spring Data proxy utility class are among the module's libraries,
 * along with their qualified names. Member filters choose which properties enter each method:
 * identifier-like ones in entities and mapped superclasses, and everything except associations in
 * embeddables. Each class-level override repeats the `isJpaClass` check, so a non-JPA class gets
 * empty or null answers.
 */
package com.intellij.jpa.kotlin.inspections

import com.intellij.codeInsight.generation.EqualsHashCodeTemplatesManagerBase
import com.intellij.java.library.JavaLibraryUtil
import com.intellij.jpa.kotlin.generate.JpaKotlinTemplateManager
import org.jetbrains.java.generate.template.TemplateResource
import org.jetbrains.kotlin.analysis.api.KaSession
import org.jetbrains.kotlin.idea.base.util.GenericPsiUtils
import org.jetbrains.kotlin.idea.codeinsight.api.applicable.extensions.KotlinEqualsHashCodeGeneratorExtension
import org.jetbrains.kotlin.idea.codeinsight.api.applicable.extensions.MemberFilters
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtNamedDeclaration
import org.jetbrains.kotlin.psi.psiUtil.containingClass

class JpaKotlinEntityEqualsHashCodeGenerationExtension : KotlinEqualsHashCodeGeneratorExtension {

    /**
     * Both filters ignore the `ktClass` argument and look up the declaration's own containing
     * class instead.
     */
    override val memberFilters: MemberFilters = object : MemberFilters {
        override fun isApplicableForEqualsInClass(
            declaration: KtNamedDeclaration,
            ktClass: KtClass
        ): Boolean {
            return this@JpaKotlinEntityEqualsHashCodeGenerationExtension
                .isApplicableForEquals(declaration)
        }

        override fun isApplicableForHashCodeInClass(
            declaration: KtNamedDeclaration,
            ktClass: KtClass
        ): Boolean {

            return this@JpaKotlinEntityEqualsHashCodeGenerationExtension
                .isApplicableForHashCode(declaration)
        }
    }

    override fun isApplicable(klass: KtClass): Boolean = isJpaClass(klass)

    /**
     * An empty map adds nothing to the template context. JPA classes receive the same map for
     * equals and for hashCode.
     */
    override fun extraEqualsContext(session: KaSession, klass: KtClass): Map<String, Any> {
        if (!isJpaClass(klass)) return emptyMap()

        return commonContext(klass)
    }

    override fun extraHashCodeContext(session: KaSession, klass: KtClass): Map<String, Any> {
        if (!isJpaClass(klass)) return emptyMap()

        return commonContext(klass)
    }

    /**
     * The map keys are the companion constants, which templates read as variable names. The two
     * flags are computed fresh on every call from the module's libraries.
     */
    private fun commonContext(klass: KtClass): Map<String, Any> {
        val module = GenericPsiUtils.getModule(klass)
        val hibernateAvailable = JavaLibraryUtil.hasLibraryClass(
            module,
            HIBERNATE_PROXY_FQN
        )
        val springDataAvailable = JavaLibraryUtil.hasLibraryClass(
            module,
            SPRING_DATA_PROXY_UTILS_FQN
        )
        return mapOf(
            HIBERNATE_AVAILABLE to hibernateAvailable,
            SPRING_DATA_AVAILABLE to springDataAvailable,
            FQ_HIBERNATE_PROXY to HIBERNATE_PROXY_FQN,
            FQ_SPRING_DATA_PROXY_UTIL to SPRING_DATA_PROXY_UTILS_FQN
        )
    }

    /**
     * Any one of the three annotations is enough.
     */
    private fun isJpaClass(klass: KtClass): Boolean {
        return klass.hasAnnotation(JpaAnnotation.ENTITY) || klass.hasAnnotation(JpaAnnotation.MAPPED_SUPERCLASS)
                || klass.hasAnnotation(JpaAnnotation.EMBEDDABLE)
    }

    /**
     * Null leaves the generator's own default template in place.
     */
    override fun alternativeDefaultTemplateFor(klass: KtClass): String? {
        if (!isJpaClass(klass)) return null
        return JpaKotlinTemplateManager.BASE_TEMPLATE_NAME
    }

    override fun getTemplatesFor(klass: KtClass): List<TemplateResource> {
        if (!isJpaClass(klass)) return emptyList()
        return JpaKotlinTemplateManager.getInstance().defaultTemplates
    }

    /**
     * True for any template name this manager provides, whatever class is being generated for.
     */
    override fun isExtensionTemplate(name: String): Boolean {
        return JpaKotlinTemplateManager.getInstance().defaultTemplates
            .any {
                EqualsHashCodeTemplatesManagerBase.getTemplateBaseName(it) == name
            }
    }

    private fun KtNamedDeclaration.isIdForEquals(): Boolean =
        this.hasAnnotation(JpaAnnotation.ID) || this.hasAnnotation(JpaAnnotation.EMBEDDED_ID) || this.hasNaturalIdAnnotation()

    private fun KtNamedDeclaration.isIdForHashCode(): Boolean =
        this.hasAnnotation(JpaAnnotation.EMBEDDED_ID) || this.hasNaturalIdAnnotation()

    /**
     * These four relationship annotations mark an association, which embeddables exclude from both
     * methods.
     */
    private fun KtNamedDeclaration.isEntityAssociation(): Boolean =
        this.hasAnnotation(JpaAnnotation.MANY_TO_ONE) || this.hasAnnotation(JpaAnnotation.ONE_TO_MANY)
                || this.hasAnnotation(JpaAnnotation.ONE_TO_ONE) || this.hasAnnotation(JpaAnnotation.MANY_TO_MANY)

    /**
     * A declaration outside any class is rejected. A containing class that is none of the three
     * JPA kinds selects nothing.
     */
    private fun isApplicableForEquals(declaration: KtNamedDeclaration): Boolean {
        val parentClass = declaration.containingClass() ?: return false

        return when {
            parentClass.isEntity() || parentClass.isMappedSuperclass() -> declaration.isIdForEquals()
            parentClass.isEmbeddable() -> !declaration.isEntityAssociation()
            else -> false
        }
    }

    private fun isApplicableForHashCode(declaration: KtNamedDeclaration): Boolean {
        val parentClass = declaration.containingClass() ?: return false

        return when {
            parentClass.isEntity() || parentClass.isMappedSuperclass() -> declaration.isIdForHashCode()
            parentClass.isEmbeddable() -> !declaration.isEntityAssociation()
            else -> false
        }
    }

    /**
     * Variable names under which `commonContext` exposes its values to the templates.
     */
    companion object {
        const val HIBERNATE_AVAILABLE = "hibernateAvailable"
        const val SPRING_DATA_AVAILABLE = "springDataAvailable"
        const val FQ_HIBERNATE_PROXY = "fqHibernateProxy"
        const val FQ_SPRING_DATA_PROXY_UTIL = "fqSpringDataProxyUtil"
    }
}
