/*
 * Plugs the synthetic package into compilation. For each module the compiler passes in, it returns
 * a provider that answers package lookups with a fragment only for the name held in NAMESPACE.
 */
package me.elledex.dagger.reflect

import org.jetbrains.kotlin.analyzer.ModuleInfo
import org.jetbrains.kotlin.com.intellij.openapi.project.Project
import org.jetbrains.kotlin.descriptors.ModuleDescriptor
import org.jetbrains.kotlin.descriptors.PackageFragmentProvider
import org.jetbrains.kotlin.incremental.components.LookupTracker
import org.jetbrains.kotlin.resolve.BindingTrace
import org.jetbrains.kotlin.resolve.jvm.extensions.PackageFragmentProviderExtension
import org.jetbrains.kotlin.storage.StorageManager

/**
 * Compiler extension that gives every module a provider for the synthetic "me.elledex" package.
 */
class ElledexPackageFragmentProviderExtension : PackageFragmentProviderExtension {
    override fun getPackageFragmentProvider(
        project: Project,
        module: ModuleDescriptor,
        storageManager: StorageManager,
        trace: BindingTrace,
        moduleInfo: ModuleInfo?,
        lookupTracker: LookupTracker
    ): PackageFragmentProvider? {
        // Only the module is passed on, so each call builds a separate provider bound to that
        // module.
        return PackageFragmentProviderImpl(module)
    }
}
