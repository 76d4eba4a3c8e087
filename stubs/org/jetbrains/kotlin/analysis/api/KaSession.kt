// Stand-in for the Kotlin Analysis API: a session over the element's module that resolves from PSI.
// A type name goes through the file's imports, its package and Kotlin's default imports to a class
// or type alias of the module's files, or to a class of the module's libraries.
package org.jetbrains.kotlin.analysis.api

import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.util.PsiTreeUtil
import host.HostModule
import org.jetbrains.kotlin.analysis.api.symbols.KaClassKind
import org.jetbrains.kotlin.analysis.api.symbols.KaClassSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaConstructorSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaSymbolVisibility
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtConstructor
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtModifierListOwner
import org.jetbrains.kotlin.psi.KtNullableType
import org.jetbrains.kotlin.psi.KtObjectDeclaration
import org.jetbrains.kotlin.psi.KtTypeAlias
import org.jetbrains.kotlin.psi.KtTypeReference
import org.jetbrains.kotlin.psi.KtUserType
import java.lang.reflect.Modifier

inline fun <R> analyze(useSiteElement: KtElement, action: KaSession.() -> R): R =
  KaSession(ModuleUtilCore.findModuleForPsiElement(useSiteElement) as? HostModule).action()

class KaType(val typeReference: KtTypeReference)

class KaScope(val constructors: List<KaConstructorSymbol>)

class KaSession(private val module: HostModule?) {
  val KtDeclaration.symbol: KaSymbol
    get() = when (this) {
      is KtClassOrObject -> classSymbol(this)
      is KtConstructor<*> -> constructorSymbol(this)
      else -> KaSymbol(visibility(this))
    }

  val KtTypeReference.type: KaType
    get() = KaType(this)

  val KaType.expandedSymbol: KaClassSymbol?
    get() = resolve(typeReference)

  // Holds only the class's constructors in this stub, whereas the real combined member scope also
  // gives the class's functions, properties and inherited members.
  val KaClassSymbol.combinedMemberScope: KaScope
    get() = KaScope(constructors)

  private fun visibility(owner: KtModifierListOwner): KaSymbolVisibility = when {
    owner.hasModifier(KtTokens.PRIVATE_KEYWORD) -> KaSymbolVisibility.PRIVATE
    owner.hasModifier(KtTokens.PROTECTED_KEYWORD) -> KaSymbolVisibility.PROTECTED
    owner.hasModifier(KtTokens.INTERNAL_KEYWORD) -> KaSymbolVisibility.INTERNAL
    else -> KaSymbolVisibility.PUBLIC
  }

  private fun constructorSymbol(constructor: KtConstructor<*>) =
    KaConstructorSymbol(constructor.valueParameters.map { it.name.orEmpty() }, visibility(constructor))

  private fun classSymbol(ktClass: KtClassOrObject): KaClassSymbol {
    val kind = when {
      ktClass is KtObjectDeclaration -> KaClassKind.OBJECT
      ktClass !is KtClass -> KaClassKind.CLASS
      ktClass.isAnnotation() -> KaClassKind.ANNOTATION_CLASS
      ktClass.isInterface() -> KaClassKind.INTERFACE
      ktClass.isEnum() -> KaClassKind.ENUM_CLASS
      else -> KaClassKind.CLASS
    }
    // A class that declares no constructor has the implicit default one.
    val declared = listOfNotNull(ktClass.primaryConstructor) + ktClass.secondaryConstructors
    // A constructor of an enum class comes out PUBLIC in this stub unless it is written private,
    // and so does the implicit one given to an object or enum class, but Kotlin always makes those
    // constructors private.
    val constructors = declared.map { constructorSymbol(it) }
      .ifEmpty { listOf(KaConstructorSymbol(emptyList(), KaSymbolVisibility.PUBLIC)) }
    return KaClassSymbol(ktClass.getClassId()!!, kind, constructors, ktClass, visibility(ktClass))
  }

  private fun librarySymbol(cls: Class<*>): KaClassSymbol {
    val kind = when {
      cls.isAnnotation -> KaClassKind.ANNOTATION_CLASS
      cls.isInterface -> KaClassKind.INTERFACE
      cls.isEnum -> KaClassKind.ENUM_CLASS
      else -> KaClassKind.CLASS
    }
    // Java reflection lists only public constructors, and gives parameter names such as arg0
    // unless the class was compiled with its parameter names, whereas the real scope lists every
    // constructor with its own visibility.
    val constructors = cls.constructors.map { c -> KaConstructorSymbol(c.parameters.map { it.name }, KaSymbolVisibility.PUBLIC) }
    val classId = ClassId(FqName(cls.packageName), FqName(cls.name.substringAfterLast('.').replace('$', '.')), false)
    val visibility = if (Modifier.isPublic(cls.modifiers)) KaSymbolVisibility.PUBLIC else KaSymbolVisibility.PRIVATE
    return KaClassSymbol(classId, kind, constructors, null, visibility)
  }

  private fun resolve(typeReference: KtTypeReference): KaClassSymbol? {
    val typeElement = typeReference.typeElement
    val userType = (typeElement as? KtNullableType)?.innerType as? KtUserType ?: typeElement as? KtUserType ?: return null
    val path = generateSequence(userType) { it.qualifier }.toList().map { it.referencedName ?: return null }.reversed()
    val file = typeReference.containingKtFile
    val imports = file.importDirectives
    // Explicit and aliased imports first, then the file's package, star imports, default imports,
    // and last the name as a fully qualified one.
    val explicit = imports.filter { !it.isAllUnder && it.importedName?.asString() == path[0] }
      .mapNotNull { it.importedFqName?.child(path.drop(1)) }
    val packages = listOf(file.packageFqName) + imports.filter { it.isAllUnder }.mapNotNull { it.importedFqName } +
                   DEFAULT_IMPORTS.map(::FqName) + FqName.ROOT
    val declarations = (module?.files ?: listOf(file))
      .flatMap { PsiTreeUtil.findChildrenOfAnyType(it, KtClassOrObject::class.java, KtTypeAlias::class.java) }
    for (fqName in explicit + packages.map { it.child(path) }) {
      when (val declaration = declarations.firstOrNull { it.fqName == fqName }) {
        is KtTypeAlias -> return declaration.getTypeReference()?.let(::resolve)
        is KtClassOrObject -> return classSymbol(declaration)
      }
      module?.findLibraryClass(fqName.asString())?.let { return librarySymbol(it) }
    }
    return null
  }

  private fun FqName.child(names: List<String>): FqName = names.fold(this) { fqName, name -> fqName.child(Name.identifier(name)) }

  private companion object {
    val DEFAULT_IMPORTS = listOf(
      "kotlin", "kotlin.annotation", "kotlin.collections", "kotlin.comparisons", "kotlin.io", "kotlin.ranges",
      "kotlin.sequences", "kotlin.text", "kotlin.jvm", "java.lang",
    )
  }
}
