// Stand-in for the Kotlin plugin's reference shortener. Only GenerateMissingFunctionsQuickFix calls it,
// and no inspection offers that fix: it leaves the element as it is.
package org.jetbrains.kotlin.idea.base.codeInsight

import org.jetbrains.kotlin.psi.KtElement

class ShortenReferencesFacility {
  fun shorten(element: KtElement) {}

  companion object {
    fun getInstance(): ShortenReferencesFacility = ShortenReferencesFacility()
  }
}
