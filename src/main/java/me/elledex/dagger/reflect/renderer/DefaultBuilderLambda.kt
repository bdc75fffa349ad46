/*
 * Fills a default builder spec by passing each module, then each dependency, to the renderer's
 * defaultBuilderMember, keeping list order.
 */
package me.elledex.dagger.reflect.renderer

import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.TypeSpec

internal class DefaultBuilderLambda(
    private val modules: List<ClassName>,
    private val dependencies: List<ClassName>,
    private val renderer: DaggerReflectRenderer
) : (TypeSpec.Builder) -> Unit {
    override fun invoke(defaultBuilder: TypeSpec.Builder) {
        modules.forEach {
            renderer.defaultBuilderMember(defaultBuilder, it)
        }

        // Dependencies run after all modules, so an empty list simply adds nothing.
        dependencies.forEach {
            renderer.defaultBuilderMember(defaultBuilder, it)
        }
    }
}
