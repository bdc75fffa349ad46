/*
 * Emits one expression that reads the object instance of intSerializerClsSymbol, typed as that
 * class, non-nullable and without type arguments.
 */
package me.elledex.dagger.reflect

import org.jetbrains.kotlin.ir.builders.IrBlockBuilder
import org.jetbrains.kotlin.ir.builders.irGetObjectValue
import org.jetbrains.kotlin.ir.symbols.IrClassSymbol
import org.jetbrains.kotlin.ir.types.createType

internal class GenerateTrackLoweringCreateSerializerDelegateClosure(
    private val intSerializerClsSymbol: IrClassSymbol
) : (IrBlockBuilder) -> Unit {
    override fun invoke(builder: IrBlockBuilder) = with(builder) {
        +irGetObjectValue(intSerializerClsSymbol.createType(false, emptyList()), intSerializerClsSymbol)
    }
}
