/*
 * Package fragment that PackageFragmentProviderImpl returns for the synthetic package; its
 * contents come from a new ElledexMemberScope on each request.
 */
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
        /**
         * The provider matches requested package names against this string exactly.
         */
        const val NAMESPACE = "me.elledex"
    }

    override fun getMemberScope(): MemberScope {
        return ElledexMemberScope(this)
    }
}
