/*
 * Lookup location with no position info, for lookups that have no call site to record.
 */
package me.elledex.dagger.reflect

import org.jetbrains.kotlin.incremental.components.LocationInfo
import org.jetbrains.kotlin.incremental.components.LookupLocation

object NoLookupLocation : LookupLocation {
    override val location: LocationInfo? = null
}
