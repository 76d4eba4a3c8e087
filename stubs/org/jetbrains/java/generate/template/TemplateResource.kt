// Stand-in for the IDE's generator template: a name, its Velocity text, and whether it is a default.
package org.jetbrains.java.generate.template

class TemplateResource(val fileName: String, val template: String, val isDefault: Boolean)
