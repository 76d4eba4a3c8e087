// Stand-in for the IDE's string annotations on inspection texts: markers only.
package com.intellij.codeInspection.util

@Target(AnnotationTarget.TYPE)
annotation class InspectionMessage

annotation class IntentionName
