// Stand-in for the Kotlin Analysis API's symbols, built by KaSession from PSI or from library classes.
package org.jetbrains.kotlin.analysis.api.symbols

import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.psi.KtClassOrObject

enum class KaClassKind { ANNOTATION_CLASS, CLASS, INTERFACE, ENUM_CLASS, OBJECT }

enum class KaSymbolVisibility { PUBLIC, PROTECTED, INTERNAL, PRIVATE }

open class KaSymbol(val visibility: KaSymbolVisibility)

/**
 * Parameters are bare names in this stub, whereas the real constructor symbol lists value
 * parameter symbols with their types.
 */
class KaConstructorSymbol(val valueParameters: List<String>, visibility: KaSymbolVisibility) : KaSymbol(visibility)

class KaClassSymbol(
  val classId: ClassId,
  val classKind: KaClassKind,
  val constructors: List<KaConstructorSymbol>,
  val psi: KtClassOrObject?,
  visibility: KaSymbolVisibility,
) : KaSymbol(visibility)
