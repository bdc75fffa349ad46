/*
 * Runs when the compiler resolves functions named "track" on a class. It returns early and adds
 * nothing if the class has no super interface named exactly Trackable, or if that interface has no
 * track. Otherwise it puts one new descriptor into result.
 */
package me.elledex.dagger.reflect

import org.jetbrains.kotlin.descriptors.CallableMemberDescriptor
import org.jetbrains.kotlin.descriptors.ClassDescriptor
import org.jetbrains.kotlin.descriptors.Modality
import org.jetbrains.kotlin.descriptors.SimpleFunctionDescriptor
import org.jetbrains.kotlin.descriptors.Visibilities
import org.jetbrains.kotlin.descriptors.annotations.Annotations
import org.jetbrains.kotlin.descriptors.impl.SimpleFunctionDescriptorImpl
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.resolve.BindingContext
import org.jetbrains.kotlin.resolve.descriptorUtil.fqNameSafe
import org.jetbrains.kotlin.resolve.descriptorUtil.getSuperInterfaces
import org.jetbrains.kotlin.resolve.extensions.SyntheticResolveExtension

// Adds a synthetic "track" override to classes implementing the root-level Trackable interface.
class TrackSyntheticResolveExtension : SyntheticResolveExtension {
    override fun generateSyntheticMethods(
        thisDescriptor: ClassDescriptor,
        name: Name,
        bindingContext: BindingContext,
        fromSupertypes: List<SimpleFunctionDescriptor>,
        result: MutableCollection<SimpleFunctionDescriptor>
    ) {
        if (name.asString() == "track") {
            // The full name must equal "Trackable", so an interface with that simple name inside
            // any package does not match.
            val trackable = thisDescriptor.getSuperInterfaces().firstOrNull {
                it.fqNameSafe.asString() == "Trackable"
            } ?: return

            // This uses the interface's unsubstituted scope, so a generic return type keeps its
            // type parameters; if track is overloaded, the first one found is used.
            val trackMethod = trackable.unsubstitutedMemberScope.getContributedFunctions(name, NoLookupLocation)
                .firstOrNull {
                    it.name.asString() == "track"
                } ?: return

            val method = SimpleFunctionDescriptorImpl.create(
                thisDescriptor,
                Annotations.EMPTY,
                name,
                CallableMemberDescriptor.Kind.SYNTHESIZED,
                thisDescriptor.source
            )
            // The function has no extension receiver, takes the class as its dispatch receiver,
            // and has no type parameters and no value parameters.
            method.initialize(
                null,
                thisDescriptor.thisAsReceiverParameter,
                emptyList(),
                emptyList(),
                trackMethod.returnType,
                Modality.FINAL,
                Visibilities.PUBLIC
            )
            // Records the interface's track as the declaration this function overrides.
            method.overriddenDescriptors = listOf(trackMethod)
            result.add(method)
        }
    }
}
