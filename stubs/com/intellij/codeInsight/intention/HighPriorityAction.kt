// Stand-in for the IDE's marker of a fix that is listed first.
package com.intellij.codeInsight.intention

interface HighPriorityAction
