/*
 * Maps a class constructor descriptor to its IR constructor symbol through the plugin context's
 * symbol table, one call per descriptor, so as a function object it fits into a map over a list of
 * constructors.
 */
package me.elledex.dagger.reflect

import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.descriptors.ClassConstructorDescriptor
import org.jetbrains.kotlin.ir.symbols.IrConstructorSymbol

internal class GenerateTrackLoweringReferenceConstructorsClosure(
    private val pluginContext: IrPluginContext
) : (ClassConstructorDescriptor) -> IrConstructorSymbol {
    override fun invoke(constructor: ClassConstructorDescriptor): IrConstructorSymbol {
        return pluginContext.symbolTable.referenceConstructor(constructor)
    }
}
