/*
 * Maps a Kotlin type to the class descriptor behind it, or null otherwise.
 */
package me.elledex.dagger.reflect.renderer

import org.jetbrains.kotlin.descriptors.ClassDescriptor
import org.jetbrains.kotlin.types.KotlinType

internal object ClassDescriptorOfType : (KotlinType) -> ClassDescriptor? {
    override fun invoke(type: KotlinType): ClassDescriptor? {
        // Unwrapping comes first; type-parameter descriptors fail the cast and yield null.
        return type.unwrap().constructor.declarationDescriptor as? ClassDescriptor
    }
}
