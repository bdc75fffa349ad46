/*
 * Registers three compiler extensions on the project: ElledexPackageFragmentProviderExtension,
 * TrackSyntheticResolveExtension, and an inline IR generation extension that applies
 * GenerateTrackLowering to the module's files. The first two take part in resolution and the third
 * in IR generation, so any declarations the first two add are already resolved when the lowering
 * walks the IR.
 */
package me.elledex.dagger.reflect

import org.jetbrains.kotlin.backend.common.extensions.IrGenerationExtension
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.com.intellij.mock.MockProject
import org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.ir.declarations.IrModuleFragment
import org.jetbrains.kotlin.resolve.extensions.SyntheticResolveExtension
import org.jetbrains.kotlin.resolve.jvm.extensions.PackageFragmentProviderExtension

/**
 * Entry point that the compiler finds through META-INF/services: registers the plugin's parts.
 */
class ElledexComponentRegistrar : ComponentRegistrar {
    override fun registerProjectComponents(project: MockProject, configuration: CompilerConfiguration) {
        PackageFragmentProviderExtension.registerExtension(project, ElledexPackageFragmentProviderExtension())
        SyntheticResolveExtension.registerExtension(project, TrackSyntheticResolveExtension())
        IrGenerationExtension.registerExtension(project, object : IrGenerationExtension {
            override fun generate(moduleFragment: IrModuleFragment, pluginContext: IrPluginContext) {
                // A fresh GenerateTrackLowering is built for each file, every one sharing the same
                // pluginContext, and files are lowered in the order the module lists them.
                moduleFragment.files.forEach { GenerateTrackLowering(pluginContext).lower(it) }
            }
        })
    }
}
