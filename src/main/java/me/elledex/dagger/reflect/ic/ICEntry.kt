/*
 * Holds a class id and compiled file path, compared by both fields.
 */
package me.elledex.dagger.reflect.ic

import org.jetbrains.kotlin.name.ClassId

data class ICEntry(
    val classId: ClassId,
    val compiledFilePath: String
)
