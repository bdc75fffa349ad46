/*
 * Gives the "me.elledex" package fragment its contents. The fragment builds this scope, the
 * compiler asks it for variable names, and then it asks for each advertised name to get
 * descriptors. Only the two variable lookups are overridden, so they must agree on the one name.
 */
package me.elledex.dagger.reflect

import org.jetbrains.kotlin.descriptors.CallableMemberDescriptor
import org.jetbrains.kotlin.descriptors.Modality
import org.jetbrains.kotlin.descriptors.PropertyDescriptor
import org.jetbrains.kotlin.descriptors.SourceElement
import org.jetbrains.kotlin.descriptors.Visibilities
import org.jetbrains.kotlin.descriptors.annotations.Annotations
import org.jetbrains.kotlin.descriptors.impl.PropertyDescriptorImpl
import org.jetbrains.kotlin.incremental.components.LookupLocation
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.resolve.descriptorUtil.builtIns
import org.jetbrains.kotlin.resolve.scopes.MemberScope

// Exposes a single synthetic "mobius" property in the package; everything else is empty.
class ElledexMemberScope(
    private val fragment: ElledexPackageFragmentDescriptor
) : MemberScope by MemberScope.Empty {

    /**
     * This must list the same name that getContributedVariables answers, or the property may be
     * missed when names are enumerated.
     */
    override fun getVariableNames(): Set<Name> {
        return setOf(Name.identifier("mobius"))
    }

    override fun getContributedVariables(name: Name, location: LookupLocation): Collection<PropertyDescriptor> {
        if (name.asString() == "mobius") {
            // A new descriptor is built on every lookup, owned by the fragment and marked as
            // synthesized with no source.
            val property = PropertyDescriptorImpl.create(
                fragment,
                Annotations.EMPTY,
                Modality.FINAL,
                Visibilities.PUBLIC,
                false,
                name,
                CallableMemberDescriptor.Kind.SYNTHESIZED,
                SourceElement.NO_SOURCE,
                false,
                false,
                false,
                false, false, false
            )
            // Sets no getter and no setter; the type and initialize must still be set before the
            // descriptor is handed out.
            property.setType(fragment.builtIns.anyType, emptyList(), null, null)
            property.initialize(null, null)
            return listOf(property)
        }
        // Any other name, including one that differs only in case, yields nothing.
        return emptyList()
    }
}
