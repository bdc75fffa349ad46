package me.elledex.dagger.reflect

import org.jetbrains.kotlin.descriptors.ModuleDescriptor
import org.jetbrains.kotlin.descriptors.PackageFragmentDescriptor
import org.jetbrains.kotlin.descriptors.PackageFragmentProvider
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name

class PackageFragmentProviderImpl(private val module: ModuleDescriptor) : PackageFragmentProvider {
    override fun getPackageFragments(fqName: FqName): List<PackageFragmentDescriptor> {
        // Only the exact "me.elledex" package gets a fragment; subpackages and every other name
        // resolve to nothing here.
        return if (fqName.asString() != ElledexPackageFragmentDescriptor.NAMESPACE) {
            emptyList()
        } else {
            listOf(ElledexPackageFragmentDescriptor(this, fqName, module, fqName))
        }
    }

    /**
     * Reports no subpackages, so "me.elledex" is found only when asked for by its full name.
     */
    override fun getSubPackagesOf(fqName: FqName, nameFilter: (Name) -> Boolean): Collection<FqName> {
        return emptyList()
    }

}
