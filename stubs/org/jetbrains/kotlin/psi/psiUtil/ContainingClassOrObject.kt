// Stand-in for the Kotlin plugin's getContainingClassOrObject(), which the compiler jar spells as the
// property containingClassOrObject. Its one caller resolves to KtSecondaryConstructor's own member.
package org.jetbrains.kotlin.psi.psiUtil

import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDeclaration

fun KtDeclaration.getContainingClassOrObject(): KtClassOrObject? = containingClassOrObject
