/*
 * Checks that DefaultBuilderLambda, rendering through DaggerReflectRenderer, writes the module
 * setters in list order before the dependency setter, and that a setter assigns its field and then
 * returns the builder.
 */
package me.elledex.dagger.reflect.renderer

import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.TypeSpec
import kotlin.test.Test
import kotlin.test.assertTrue

class DaggerReflectRendererTest {
    @Test
    fun defaultBuilderHasModuleSettersThenDependencySetters() {
        val builderType = ClassName("app", "Component", "Builder")
        val builder = TypeSpec.classBuilder(builderType)
        DefaultBuilderLambda(
            listOf(ClassName("app", "NetworkModule"), ClassName("app", "DbModule")),
            listOf(ClassName("app", "AppDependency")),
            DaggerReflectRenderer(builderType)
        ).invoke(builder)
        val text = builder.build().toString()

        val network = text.indexOf("fun networkModule(networkModule: app.NetworkModule): app.Component.Builder")
        val db = text.indexOf("fun dbModule(dbModule: app.DbModule): app.Component.Builder")
        val dependency = text.indexOf("fun appDependency(appDependency: app.AppDependency): app.Component.Builder")
        // indexOf gives -1 when text is absent, so network in 0 until db together with db <
        // dependency proves that all three setters exist in that order, for example at 10, 90 and
        // 170.
        assertTrue(network in 0 until db && db < dependency, text)
        assertTrue("this.dbModule = dbModule\n    return this" in text, text)
    }
}
