// Stand-in for the Kotlin plugin's message bundle base: an AbstractBundle over the given path.
package org.jetbrains.kotlin.util

import com.intellij.AbstractBundle

abstract class AbstractKotlinBundle(path: String) : AbstractBundle(path)
