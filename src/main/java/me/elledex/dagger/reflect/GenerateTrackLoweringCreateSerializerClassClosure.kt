/*
 * Emits a constructor body for serializerCls through the block body builder and symbol table it is
 * given: first a delegating call to Any's only constructor, then the instance initializer call for
 * serializerCls.
 */
package me.elledex.dagger.reflect

import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.ir.builders.IrBlockBodyBuilder
import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.expressions.impl.IrDelegatingConstructorCallImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrInstanceInitializerCallImpl
import org.jetbrains.kotlin.ir.types.IrType
import org.jetbrains.kotlin.ir.util.SymbolTable

/**
 * serializerClsType becomes the type of the emitted initializer call.
 */
internal class GenerateTrackLoweringCreateSerializerClassClosure(
    private val pluginContext: IrPluginContext,
    private val serializerCls: IrClass,
    private val serializerClsType: IrType
) : (IrBlockBodyBuilder, SymbolTable) -> Unit {
    /**
     * The super call goes first so Any's constructor has run before the class's own initializers.
     * single() throws unless Any's descriptor lists exactly one constructor.
     */
    override fun invoke(builder: IrBlockBodyBuilder, symbolTable: SymbolTable) = with(builder) {
        // super() to Any, then the object's own initializers.
        val anyConstructor = pluginContext.builtIns.any.constructors.single()
        +IrDelegatingConstructorCallImpl(
            startOffset, endOffset,
            pluginContext.irBuiltIns.unitType,
            symbolTable.referenceConstructor(anyConstructor)
        )
        +IrInstanceInitializerCallImpl(startOffset, endOffset, serializerCls.symbol, serializerClsType)
    }
}
