/*
 * Predicate that is true only for a Name equal to the identifier given at construction.
 */
package me.elledex.dagger.reflect

import org.jetbrains.kotlin.name.Name

internal class GenerateTrackLoweringOverrideSerializerFunctionFunctionClosure(
    private val identifier: Name
) : (Name) -> Boolean {
    override fun invoke(name: Name): Boolean {
        return name == identifier
    }
}
