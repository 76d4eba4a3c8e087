// Stand-in for the Kotlin plugin's PSI helpers: annotation checks by text alone, without resolve.
package org.jetbrains.kotlin.idea.base.psi

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtAnnotated

fun PsiElement.textRangeIn(other: PsiElement): TextRange = textRange.shiftLeft(other.textRange.startOffset)

object KotlinPsiHeuristics {
  /**
   * An entry written with the full name, or with the short name or an import alias where the file
   * imports the annotation, star-imports its package or is in that package.
   */
  @JvmStatic
  fun hasAnnotation(annotated: KtAnnotated, fqName: FqName): Boolean {
    val file = annotated.containingKtFile
    val imports = file.importDirectives
    val names = imports.filter { !it.isAllUnder && it.importedFqName == fqName }.mapNotNull { it.importedName?.asString() }.toMutableSet()
    if (file.packageFqName == fqName.parent() || imports.any { it.isAllUnder && it.importedFqName == fqName.parent() }) {
      names += fqName.shortName().asString()
    }
    names += fqName.asString()
    return annotated.annotationEntries.any { it.typeReference?.text in names }
  }
}
