/*
 * Looks up messages for this plugin in the messages.JpaKotlinBundle resource bundle and fills in
 * the given parameters.
 */
package com.intellij.jpa.kotlin

import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey
import org.jetbrains.kotlin.util.AbstractKotlinBundle

object JpaKotlinBundle : AbstractKotlinBundle(BUNDLE) {
  @JvmStatic
  fun message(
    @PropertyKey(resourceBundle = BUNDLE) key: String,
    vararg params: Any,
  ): String = getMessage(key, *params)
}

@NonNls
private const val BUNDLE: String = "messages.JpaKotlinBundle"
