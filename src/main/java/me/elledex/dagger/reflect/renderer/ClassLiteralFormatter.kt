/*
 * Gives a KotlinPoet template whose %T placeholder takes the class as its format argument.
 */
package me.elledex.dagger.reflect.renderer

import com.squareup.kotlinpoet.ClassName

internal object ClassLiteralFormatter : (ClassName) -> String {
    override fun invoke(className: ClassName): String {
        return "%T::class"
    }
}
