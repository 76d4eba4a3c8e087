// Stand-in for the IDE's manager of equals/hashCode templates. In Java, so that Kotlin reads
// getDefaultTemplates() as defaultTemplates.
package com.intellij.codeInsight.generation;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.jetbrains.java.generate.template.TemplateResource;

public abstract class EqualsHashCodeTemplatesManagerBase {
  public abstract List<TemplateResource> getDefaultTemplates();

  /** The resource {@code name} beside {@code cls}. */
  protected static String readFile(String name, Class<?> cls) {
    try (InputStream in = cls.getResourceAsStream(name)) {
      if (in == null) throw new IllegalStateException("No template " + name + " beside " + cls.getName());
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The template's name less " equals" or " hashCode". */
  public static String getTemplateBaseName(TemplateResource template) {
    return template.getFileName().replaceAll(" (equals|hashCode)$", "");
  }
}
