// Stand-in for the IDE's answer to a fix's preview: nothing to show, or the diff of the edited copy.
package com.intellij.codeInsight.intention.preview

/**
 * Only these two answers exist here, whereas the IDE's IntentionPreviewInfo is an interface that
 * also offers HTML previews.
 */
enum class IntentionPreviewInfo { EMPTY, DIFF }
