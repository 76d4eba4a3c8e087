// Stand-in for the IDE's JavaeeClass: one value for a Jakarta EE class, spelt javax.* or jakarta.*.
package com.intellij.javaee.utils

data class JavaeeClass(private val name: String) {
  override fun toString(): String = "@" + name.substringAfterLast('.')

  companion object {
    @JvmStatic
    fun create(fqn: String): JavaeeClass = JavaeeClass(fqn.removePrefix("javax.").removePrefix("jakarta."))
  }
}
