/*
 * Emits the expression this.<delegate field>.descriptor for serializableCls. It reads the delegate
 * property's backing field through the class's this receiver, then calls the getter of the
 * property named descriptor in that field's class.
 */
package me.elledex.dagger.reflect

import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.descriptors.ClassDescriptor
import org.jetbrains.kotlin.ir.builders.IrBlockBuilder
import org.jetbrains.kotlin.ir.builders.irGet
import org.jetbrains.kotlin.ir.builders.irGetField
import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.declarations.IrProperty
import org.jetbrains.kotlin.ir.expressions.impl.IrCallImpl
import org.jetbrains.kotlin.ir.types.classifierOrFail
import org.jetbrains.kotlin.name.Name

internal class GenerateTrackLoweringGenerateSerialDescriptorBackingFieldClosure(
    private val serializableCls: IrClass,
    private val delegateProperty: IrProperty
) : (IrBlockBuilder) -> Unit {
    override fun invoke(builder: IrBlockBuilder) = with(builder) {
        // delegate.descriptor
        val delegateField = delegateProperty.backingField!!
        // This fails if the field's type has no classifier or is not a class.
        val delegateCls = delegateField.type.classifierOrFail.descriptor as ClassDescriptor
        // Exactly one variable named descriptor must exist in the class's unsubstituted scope;
        // otherwise single() throws.
        val descriptorProperty = delegateCls.unsubstitutedMemberScope
            .getContributedVariables(Name.identifier("descriptor"), NoLookupLocation)
            .single()
        // The builder's context must be the plugin context, or this cast throws.
        val pluginContext = context as IrPluginContext
        val call = IrCallImpl(
            startOffset, endOffset,
            pluginContext.typeTranslator.translateType(descriptorProperty.type),
            pluginContext.symbolTable.referenceSimpleFunction(descriptorProperty.getter!!)
        )
        // The receiver is serializableCls's thisReceiver, so the block only fits code that runs
        // inside that class.
        call.dispatchReceiver = irGetField(irGet(serializableCls.thisReceiver!!), delegateField)
        +call
    }
}
