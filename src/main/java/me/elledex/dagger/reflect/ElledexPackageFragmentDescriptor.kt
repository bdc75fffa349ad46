package me.elledex.dagger.reflect

import org.jetbrains.kotlin.descriptors.ModuleDescriptor
import org.jetbrains.kotlin.descriptors.impl.PackageFragmentDescriptorImpl
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.resolve.scopes.MemberScope

class ElledexPackageFragmentDescriptor(
    private val provider: PackageFragmentProviderImpl,
    private val capturedFqName: FqName,
    module: ModuleDescriptor,
    fqName: FqName
) : PackageFragmentDescriptorImpl(module, fqName) {

    companion object {
        const val NAMESPACE = "me.elledex"
    }

    /**
     * Exposes the fragment itself so member descriptors can use it as their containing
     * declaration.
     */
    val p = this

    /**
     * Builds a fresh scope on every call; the scope holds no cached members.
     */
    override fun getMemberScope(): MemberScope {
        return ElledexMemberScope(this)
    }
}
