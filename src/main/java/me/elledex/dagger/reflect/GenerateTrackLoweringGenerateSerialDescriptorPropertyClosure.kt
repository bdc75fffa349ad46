/*
 * Predicate that is true only for a Name whose text is exactly descriptor.
 */
package me.elledex.dagger.reflect

import org.jetbrains.kotlin.name.Name

internal object GenerateTrackLoweringGenerateSerialDescriptorPropertyClosure : (Name) -> Boolean {
    override fun invoke(name: Name): Boolean {
        return name.asString() == "descriptor"
    }
}
