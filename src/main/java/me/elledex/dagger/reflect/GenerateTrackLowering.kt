package me.elledex.dagger.reflect

import org.jetbrains.kotlin.backend.common.ClassLoweringPass
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.backend.common.ir.addChild
import org.jetbrains.kotlin.backend.common.ir.copyTo
import org.jetbrains.kotlin.backend.common.ir.createParameterDeclarations
import org.jetbrains.kotlin.backend.common.lower.DeclarationIrBuilder
import org.jetbrains.kotlin.descriptors.ClassKind
import org.jetbrains.kotlin.descriptors.FunctionDescriptor
import org.jetbrains.kotlin.descriptors.Modality
import org.jetbrains.kotlin.descriptors.PropertyDescriptor
import org.jetbrains.kotlin.descriptors.Visibilities
import org.jetbrains.kotlin.descriptors.findClassAcrossModuleDependencies
import org.jetbrains.kotlin.ir.builders.IrBlockBodyBuilder
import org.jetbrains.kotlin.ir.builders.IrBlockBuilder
import org.jetbrains.kotlin.ir.builders.declarations.IrClassBuilder
import org.jetbrains.kotlin.ir.builders.declarations.IrFieldBuilder
import org.jetbrains.kotlin.ir.builders.declarations.IrFunctionBuilder
import org.jetbrains.kotlin.ir.builders.declarations.IrPropertyBuilder
import org.jetbrains.kotlin.ir.builders.declarations.buildClass
import org.jetbrains.kotlin.ir.builders.declarations.buildConstructor
import org.jetbrains.kotlin.ir.builders.declarations.buildField
import org.jetbrains.kotlin.ir.builders.declarations.buildProperty
import org.jetbrains.kotlin.ir.builders.irBlock
import org.jetbrains.kotlin.ir.builders.irBlockBody
import org.jetbrains.kotlin.ir.builders.irExprBody
import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.declarations.IrDeclarationOriginImpl
import org.jetbrains.kotlin.ir.declarations.IrFile
import org.jetbrains.kotlin.ir.declarations.IrProperty
import org.jetbrains.kotlin.ir.declarations.impl.IrValueParameterImpl
import org.jetbrains.kotlin.ir.expressions.IrBlockBody
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.IrExpressionBody
import org.jetbrains.kotlin.ir.symbols.IrClassSymbol
import org.jetbrains.kotlin.ir.symbols.IrConstructorSymbol
import org.jetbrains.kotlin.ir.symbols.IrSymbol
import org.jetbrains.kotlin.ir.types.IrType
import org.jetbrains.kotlin.ir.types.createType
import org.jetbrains.kotlin.ir.types.impl.buildTypeProjection
import org.jetbrains.kotlin.ir.types.impl.toBuilder
import org.jetbrains.kotlin.ir.util.SymbolTable
import org.jetbrains.kotlin.ir.util.defaultType
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.resolve.scopes.getDescriptorsFiltered

class GenerateTrackLowering(private val pluginContext: IrPluginContext) : ClassLoweringPass {
    object TrackableOrigin : IrDeclarationOriginImpl("TrackableOrigin", true)

    /**
     * Classes are left unchanged here; the serializer generation helpers are never called from
     * lower.
     */
    override fun lower(irClass: IrClass) {
    }

    override fun lower(irFile: IrFile) {
        // Delegates to the default ClassLoweringPass file handling, which calls lower(irClass) for
        // the classes it visits.
        super.lower(irFile)
    }

    private fun IrPluginContext.referenceClass(
        fqName: FqName
    ): IrClassSymbol {
        // The !! throws when the class cannot be found through the module or its dependencies, so
        // the referenced library must be on the compile classpath.
        val clsDescriptor = moduleDescriptor.findClassAcrossModuleDependencies(
            ClassId.topLevel(fqName)
        )!!
        return symbolTable.referenceClass(clsDescriptor)
    }

    private fun IrPluginContext.referenceConstructors(
        fqName: FqName
    ): Sequence<IrConstructorSymbol> {
        // Same lookup as referenceClass; a missing class throws instead of yielding an empty
        // sequence.
        val clsDescriptor = moduleDescriptor.findClassAcrossModuleDependencies(
            ClassId.topLevel(fqName)
        )!!
        return clsDescriptor.constructors.asSequence().map(GenerateTrackLoweringReferenceConstructorsClosure(this))
    }

    private fun IrPluginContext.bodyWithScope(
        symbol: IrSymbol,
        block: IrBlockBodyBuilder.(SymbolTable) -> Unit
    ): IrBlockBody {
        // The builder comes from the lowering's own context, while scoping below uses the
        // receiver's symbol table.
        val irBuilder = DeclarationIrBuilder(pluginContext, symbol)

        val owner = symbol.descriptor
        // enterScope and leaveScope must stay paired around building the body; an exception inside
        // block skips leaveScope and leaves the symbol table inside the owner's scope.
        symbolTable.enterScope(owner)
        val result = irBuilder.irBlockBody {
            block(this, symbolTable)
        }
        symbolTable.leaveScope(owner)
        return result
    }

    private fun IrPluginContext.exprBody(
        symbol: IrSymbol,
        resultType: IrType,
        block: IrBlockBuilder.() -> Unit
    ): IrExpressionBody {
        val irBuilder = DeclarationIrBuilder(pluginContext, symbol)
        // The block is wrapped in a single block expression of resultType so it can serve as an
        // expression body, such as a field initializer.
        val result: IrExpression = irBuilder.irBlock(resultType = resultType) {
            block()
        }
        return irBuilder.irExprBody(result)
    }

    /***
     * $serializer object must be generated implementing [KSerializer]:
     * e.g.
     * private object $serializer : kotlinx.serialization.KSerializer<Int> {
     *
     *     private val delegate: IntSerializer = IntSerializer
     *     private val descriptor : SerialDescriptor = delegate.descriptor
     *
     *     override fun serialize(output: Encoder, obj: Int) {
     *         delegate.serialize(output, obj)
     *     }
     *
     *     override fun deserialize(input: Decoder): Int {
     *         return delegate.deserialize(input)
     *     }
     * }
     * */
    private fun generateSerializerClass(
        irClass: IrClass,
        pluginContext: IrPluginContext
    ): IrClass {
        // Steps run in order: the object must exist before the delegate, descriptor and overrides
        // are attached to it, and the descriptor initializer reads the delegate property.
        val serializerCls = createSerializerClass(irClass, pluginContext)

        // Create delegate: kotlinx.serialization.internal.IntSerializer private val
        val serializerDelegate = createSerializerDelegate(serializerCls, pluginContext)

        // generate descriptor
        generateSerialDescriptor(pluginContext, serializerCls, serializerDelegate)

        // generate serialize override
        overrideSerializerFunction(pluginContext, serializerCls, serializerDelegate, Name.identifier("serialize"))

        // generate deserialize override
        overrideSerializerFunction(pluginContext, serializerCls, serializerDelegate, Name.identifier("deserialize"))

        return serializerCls
    }

    private fun overrideSerializerFunction(
        pluginContext: IrPluginContext,
        serializerCls: IrClass,
        serializerDelegate: IrProperty,
        identifier: Name
    ) {
        val kserializerClsSymbol = pluginContext.referenceClass(FqName("kotlinx.serialization.KSerializer"))
        val kserializerClsDescriptor = kserializerClsSymbol.descriptor
        // single() throws if KSerializer has no member or several members passing the name filter,
        // so an ambiguous or missing name fails the lowering instead of picking one.
        val kserializerFunctionDescriptor =
            kserializerClsDescriptor.unsubstitutedMemberScope.getDescriptorsFiltered(
                nameFilter = GenerateTrackLoweringOverrideSerializerFunctionFunctionClosure(identifier)
            ).single() as FunctionDescriptor

        val implFunction = pluginContext.symbolTable.declareSimpleFunction(
            serializerCls.startOffset,
            serializerCls.endOffset,
            TrackableOrigin,
            kserializerFunctionDescriptor,
            GenerateTrackLoweringOverrideSerializerFunctionImplFunctionClosure(serializerCls, pluginContext)
        )
        // The override needs its own dispatch receiver; copying the object's thisReceiver ties
        // `this` in the body to the $serializer instance.
        implFunction.dispatchReceiverParameter = serializerCls.thisReceiver!!.copyTo(implFunction)
        // Parameters are rebuilt from the KSerializer descriptor in declaration order, so the
        // generated override keeps the same arity and types as the member it overrides.
        kserializerFunctionDescriptor.valueParameters.forEach {
            implFunction.valueParameters += IrValueParameterImpl(
                implFunction.startOffset, implFunction.endOffset,
                TrackableOrigin,
                it,
                pluginContext.typeTranslator.translateType(it.type),
                null
            )
        }

        implFunction.body =
            pluginContext.bodyWithScope(implFunction.symbol,
                GenerateTrackLoweringOverrideSerializerFunctionBodyClosure(
                    pluginContext,
                    kserializerFunctionDescriptor,
                    serializerCls,
                    serializerDelegate,
                    implFunction
                )
            )

        serializerCls.addChild(implFunction)
    }

    private fun createSerializerClass(
        irClass: IrClass,
        pluginContext: IrPluginContext
    ): IrClass {
        val kserializerClsSymbol = pluginContext.referenceClass(FqName("kotlinx.serialization.KSerializer"))
        // The type builder created from irClass's default type is the receiver, so the single
        // projection argument built inside makes the supertype KSerializer parameterized by
        // irClass itself.
        val kserializerType = irClass.defaultType.toBuilder().run {
            kserializerClsSymbol.createType(false, listOf(buildTypeProjection()))
        }

        // Generate $serializer object
        val serializerCls = IrClassBuilder().apply {
            // The "$" is escaped so the name is the literal "$serializer" and not a string
            // template.
            name = Name.identifier("\$serializer")
            kind = ClassKind.OBJECT
            modality = Modality.FINAL
            visibility = Visibilities.PRIVATE
        }.buildClass()
        val serializerClsType =
            serializerCls.symbol.createType(false, emptyList())
        // createParameterDeclarations gives the object the thisReceiver that the overrides later
        // copy as their dispatch receiver.
        serializerCls.createParameterDeclarations()
        serializerCls.superTypes += kserializerType
        // Create constructor
        val primaryConstructor =
            IrFunctionBuilder().apply {
                isPrimary = true
                visibility = Visibilities.PRIVATE
                returnType = serializerCls.defaultType
            }.buildConstructor()
        serializerCls.declarations += primaryConstructor
        // The parent is set by hand because the constructor is added to declarations directly
        // rather than through addChild.
        primaryConstructor.parent = serializerCls
        // Add body to constructor
        primaryConstructor.body =
            pluginContext.bodyWithScope(primaryConstructor.symbol,
                GenerateTrackLoweringCreateSerializerClassClosure(pluginContext, serializerCls, serializerClsType)
            )
        // The object is nested inside irClass, so it is built once for each class passed in.
        irClass.addChild(serializerCls)
        return serializerCls
    }

    private fun createSerializerDelegate(serializableCls: IrClass, pluginContext: IrPluginContext): IrProperty {
        val intSerializerClsSymbol =
            pluginContext.referenceClass(FqName("kotlinx.serialization.internal.IntSerializer"))
        val intSerializerClsType =
            intSerializerClsSymbol.createType(false, emptyList())

        val delegateProperty =
            IrPropertyBuilder().apply {
                name = Name.identifier("delegate")
                modality = Modality.FINAL
                visibility = Visibilities.PRIVATE
                isVar = false
            }.buildProperty()
        val delegateField =
            IrFieldBuilder().apply {
                name = Name.identifier("delegate")
                type = intSerializerClsType
                // The property is declared read-only, but its backing field is left non-final.
                isFinal = false
            }.buildField()
        // The field and property are linked both ways, here and through backingField below.
        delegateField.correspondingPropertySymbol = delegateProperty.symbol
        delegateField.initializer = pluginContext.exprBody(
            delegateField.symbol,
            delegateField.type,
            GenerateTrackLoweringCreateSerializerDelegateClosure(intSerializerClsSymbol)
        )
        // Attaching the field through the property means addChild adds only the property to the
        // class.
        delegateProperty.backingField = delegateField
        serializableCls.addChild(delegateProperty)
        return delegateProperty
    }

    private fun generateSerialDescriptor(
        pluginContext: IrPluginContext,
        serializableCls: IrClass,
        delegateProperty: IrProperty
    ) {
        val kserializerClsSymbol = pluginContext.referenceClass(FqName("kotlinx.serialization.KSerializer"))
        val kserializerClsDescriptor = kserializerClsSymbol.descriptor
        val descriptorPropertyDescriptor =
            kserializerClsDescriptor.unsubstitutedMemberScope.getDescriptorsFiltered(
                nameFilter = GenerateTrackLoweringGenerateSerialDescriptorPropertyClosure
            ).single() as PropertyDescriptor
        // The descriptor property is declared with the plain builder, but its field is declared
        // through the symbol table from KSerializer's own descriptor property, so the field keeps
        // that member's type.
        val descriptorProperty =
            IrPropertyBuilder().apply {
                name = Name.identifier("descriptor")
                modality = Modality.FINAL
                visibility = Visibilities.PRIVATE
                isVar = false
            }.buildProperty()
        val descriptorType = pluginContext.typeTranslator.translateType(descriptorPropertyDescriptor.type)
        val descriptorField =
            pluginContext.symbolTable.declareField(
                descriptorProperty.startOffset,
                descriptorProperty.endOffset,
                TrackableOrigin,
                descriptorPropertyDescriptor,
                descriptorType,
                pluginContext.exprBody(
                    descriptorProperty.symbol,
                    descriptorType,
                    GenerateTrackLoweringGenerateSerialDescriptorBackingFieldClosure(serializableCls, delegateProperty)
                )
            )
        descriptorProperty.backingField = descriptorField
        descriptorField.correspondingPropertySymbol = descriptorProperty.symbol
        serializableCls.addChild(descriptorProperty)
    }
}
