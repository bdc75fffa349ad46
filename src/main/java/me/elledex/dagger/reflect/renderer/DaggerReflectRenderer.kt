package me.elledex.dagger.reflect.renderer

import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec

internal class DaggerReflectRenderer(private val builderType: ClassName) {
    /**
     * Adds the default builder's setter for one module or dependency: it keeps the instance in a
     * private property of the same name and returns the builder.
     */
    fun defaultBuilderMember(builder: TypeSpec.Builder, type: ClassName) {
        // Example: type app.DbModule gives dbModule, used for the property, the setter and its
        // parameter.
        val name = type.simpleName.decapitalize()
        // Nullable and initialised to null, so an unset module or dependency stays null until its
        // setter is called.
        builder.addProperty(
            PropertySpec.builder(name, type.copy(nullable = true), KModifier.PRIVATE)
                .mutable()
                .initializer("null")
                .build()
        )
        builder.addFunction(
            FunSpec.builder(name)
                .addParameter(name, type)
                .returns(builderType)
                .addStatement("this.%N = %N", name, name)
                .addStatement("return this")
                .build()
        )
    }
}
