/*
 * Fills an override's body so that it forwards to the delegate. In the class of
 * serializerDelegate's backing field, it finds the one function with
 * kserializerFunctionDescriptor's name. It calls that function on the field, read through
 * implFunction's own receiver, passes implFunction's parameters and returns the result.
 */
package me.elledex.dagger.reflect

import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.descriptors.ClassDescriptor
import org.jetbrains.kotlin.descriptors.FunctionDescriptor
import org.jetbrains.kotlin.ir.builders.IrBlockBodyBuilder
import org.jetbrains.kotlin.ir.builders.irGet
import org.jetbrains.kotlin.ir.builders.irGetField
import org.jetbrains.kotlin.ir.builders.irReturn
import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.declarations.IrProperty
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.expressions.impl.IrCallImpl
import org.jetbrains.kotlin.ir.types.classifierOrFail
import org.jetbrains.kotlin.ir.util.SymbolTable

internal class GenerateTrackLoweringOverrideSerializerFunctionBodyClosure(
    private val pluginContext: IrPluginContext,
    private val kserializerFunctionDescriptor: FunctionDescriptor,
    private val serializerCls: IrClass,
    private val serializerDelegate: IrProperty,
    private val implFunction: IrSimpleFunction
) : (IrBlockBodyBuilder, SymbolTable) -> Unit {
    override fun invoke(builder: IrBlockBodyBuilder, symbolTable: SymbolTable) = with(builder) {
        // return delegate.<name>(<parameters>), the delegate read through the override's own `this`.
        val delegateField = serializerDelegate.backingField!!
        val delegateCls = delegateField.type.classifierOrFail.descriptor as ClassDescriptor
        // Lookup goes by name only, so a delegate class with two functions of that name makes
        // single() throw.
        val delegateFunction = delegateCls.unsubstitutedMemberScope
            .getContributedFunctions(kserializerFunctionDescriptor.name, NoLookupLocation)
            .single()
        // The call's type is the delegate function's declared return type. Its symbol comes from
        // the symbol table passed in, not from the plugin context.
        val call = IrCallImpl(
            startOffset, endOffset,
            pluginContext.typeTranslator.translateType(delegateFunction.returnType!!),
            symbolTable.referenceSimpleFunction(delegateFunction)
        )
        call.dispatchReceiver = irGetField(irGet(implFunction.dispatchReceiverParameter!!), delegateField)
        // Arguments go by position: the override's parameter i fills the delegate's slot i, so an
        // override f(a, b) becomes delegate.f(a, b). Both parameter lists must agree in count and
        // order.
        implFunction.valueParameters.forEachIndexed { index, parameter ->
            call.putValueArgument(index, irGet(parameter))
        }
        +irReturn(call)
    }
}
