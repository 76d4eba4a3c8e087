// Stand-in for the Kotlin plugin's lookup of equals, hashCode and toString: the override that the
// class itself declares, else null. Supertypes are not searched.
package org.jetbrains.kotlin.idea.codeinsight.utils

import org.jetbrains.kotlin.analysis.api.KaSession
import org.jetbrains.kotlin.analysis.api.symbols.KaClassSymbol
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtNamedFunction

object KotlinEqualsHashCodeToStringSymbolUtils {
  fun findEqualsMethodForClass(session: KaSession, classSymbol: KaClassSymbol, checkSupers: Boolean): KtNamedFunction? =
    findDeclared(classSymbol, "equals", 1)

  fun findHashCodeMethodForClass(session: KaSession, classSymbol: KaClassSymbol, checkSupers: Boolean): KtNamedFunction? =
    findDeclared(classSymbol, "hashCode", 0)

  fun findToStringMethodForClass(session: KaSession, classSymbol: KaClassSymbol, checkSupers: Boolean): KtNamedFunction? =
    findDeclared(classSymbol, "toString", 0)

  private fun findDeclared(classSymbol: KaClassSymbol, name: String, parameterCount: Int): KtNamedFunction? =
    classSymbol.psi?.declarations?.filterIsInstance<KtNamedFunction>()?.firstOrNull {
      it.name == name && it.valueParameters.size == parameterCount && it.hasModifier(KtTokens.OVERRIDE_KEYWORD)
    }
}
