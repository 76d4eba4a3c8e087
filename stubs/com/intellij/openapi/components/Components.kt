// Stand-in for the IDE's service and settings annotations. The compiler jar's Service has no Level;
// this one takes its place. Settings are not persisted.
package com.intellij.openapi.components

annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}

annotation class State(val name: String, val storages: Array<Storage>, val category: SettingsCategory)

annotation class Storage(val value: String)

enum class SettingsCategory { CODE }
