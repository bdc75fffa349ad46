/*
 * Creates the IR function for an override on serializerCls from a given symbol. The function spans
 * serializerCls's source offsets, carries GenerateTrackLowering.TrackableOrigin, takes its return
 * type from the symbol's descriptor and has serializerCls as its parent.
 */
package me.elledex.dagger.reflect

import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.descriptors.Modality
import org.jetbrains.kotlin.descriptors.Visibilities
import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.declarations.impl.IrFunctionImpl
import org.jetbrains.kotlin.ir.symbols.IrSimpleFunctionSymbol

internal class GenerateTrackLoweringOverrideSerializerFunctionImplFunctionClosure(
    private val serializerCls: IrClass,
    private val pluginContext: IrPluginContext
) : (IrSimpleFunctionSymbol) -> IrSimpleFunction {
    /**
     * returnType!! throws when the descriptor has no resolved return type. No body, value
     * parameters or receiver are set here.
     */
    override fun invoke(symbol: IrSimpleFunctionSymbol): IrSimpleFunction {
        // The symbol carries KSerializer's abstract member; the override is public and final so
        // that its body is emitted.
        return IrFunctionImpl(
            serializerCls.startOffset,
            serializerCls.endOffset,
            GenerateTrackLowering.TrackableOrigin,
            symbol,
            pluginContext.typeTranslator.translateType(symbol.descriptor.returnType!!),
            Visibilities.PUBLIC,
            Modality.FINAL
        ).apply {
            // Setting parent does not add the function to serializerCls's declarations; that is
            // left to the caller.
            parent = serializerCls
        }
    }
}
