/*
 * Helpers shared by the tests: they open one Test.kt module through StandInHost and pick its
 * problems by inspection name.
 */
package com.intellij.jpa.kotlin

import host.HostModule
import host.StandInHost
import java.nio.file.Path

/** A library jar for the module: the one that holds this class on the test classpath. */
fun jarOf(className: String): Path = Path.of(Class.forName(className).protectionDomain.codeSource.location.toURI())

/**
 * The JPA jar that open puts on the module's classpath unless it is told otherwise.
 */
val JPA: Path = jarOf("jakarta.persistence.Entity")

fun open(text: String, classpath: List<Path> = listOf(JPA), compilerPlugins: List<String> = emptyList()): HostModule =
  StandInHost.open(mapOf("Test.kt" to text), classpath, compilerPlugins)

/**
 * Runs every inspection on each call and keeps the problems of one name.
 */
fun problems(module: HostModule, shortName: String): List<StandInHost.Problem> =
  StandInHost.inspect(module).filter { it.shortName == shortName }

/** The text that a problem highlights. */
val StandInHost.Problem.highlighted: String
  get() = descriptor.textRangeInElement!!.substring(descriptor.psiElement.text)
