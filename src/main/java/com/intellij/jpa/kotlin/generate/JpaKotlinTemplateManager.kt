/*
 * Keeps an application-level, persisted set of equals and hashCode templates for Kotlin JPA
 * entities, saved to jpaKotlinEqualsHashcodeTemplates.xml. The defaults are two template resources
 * whose bodies come from the .vm files named in the companion object, read relative to this class.
 */
package com.intellij.jpa.kotlin.generate

import com.intellij.codeInsight.generation.EqualsHashCodeTemplatesManagerBase
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SettingsCategory
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import org.jetbrains.java.generate.template.TemplateResource

@Service(Service.Level.APP)
@State(
  name = "JpaKotlinEqualsHashcodeTemplates",
  storages = [Storage("jpaKotlinEqualsHashcodeTemplates.xml")],
  category = SettingsCategory.CODE
)
class JpaKotlinTemplateManager : EqualsHashCodeTemplatesManagerBase() {
  companion object {
    const val NON_DEFAULT_EQUALS = "kotlinJpaEquals.vm"
    const val NON_DEFAULT_HASH_CODE = "kotlinJpaHashcode.vm"

    fun getInstance(): JpaKotlinTemplateManager {
      return ApplicationManager.getApplication().getService(JpaKotlinTemplateManager::class.java)
    }

    const val BASE_TEMPLATE_NAME = "Kotlin JPA"
  }

  /**
   * Default names become "Kotlin JPA equals" and "Kotlin JPA hashCode", each built from
   * BASE_TEMPLATE_NAME.
   */
  override fun getDefaultTemplates(): List<TemplateResource> {
    return listOf(
      TemplateResource(
        "$BASE_TEMPLATE_NAME equals",
        readFile(NON_DEFAULT_EQUALS, JpaKotlinTemplateManager::class.java),
        true
      ),
      TemplateResource(
        "$BASE_TEMPLATE_NAME hashCode",
        readFile(NON_DEFAULT_HASH_CODE, JpaKotlinTemplateManager::class.java),
        true
      )
    )
  }
}
