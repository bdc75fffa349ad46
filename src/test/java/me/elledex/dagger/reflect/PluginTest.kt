/*
 * Compiles small sources in-process with K2JVMCompiler and the plugin loaded from target/classes,
 * then checks exit codes, diagnostics and emitted class files. The tests cover what package
 * me.elledex resolves, when Foo gets track(), and that the IR backend still compiles and writes
 * both classes.
 */
package me.elledex.dagger.reflect

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.jetbrains.kotlin.cli.common.ExitCode
import org.jetbrains.kotlin.cli.jvm.K2JVMCompiler

/** Runs the real compiler in-process with the built plugin, as `-Xplugin` loads it. */
class PluginTest {
    private class Result(val exitCode: ExitCode, val messages: String, val out: File)

    /**
     * Each call uses a new temporary directory that holds Source.kt and the out directory. The
     * relative target/classes path requires the working directory to be the project root.
     */
    private fun compile(source: String, vararg extra: String): Result {
        val dir = Files.createTempDirectory("elledex").toFile()
        val file = File(dir, "Source.kt").apply { writeText(source) }
        val out = File(dir, "out")
        /**
         * The stdlib path comes from the jar that holds Unit, and -no-stdlib keeps that jar the
         * only classpath entry.
         */
        val stdlib = File(Unit::class.java.protectionDomain.codeSource.location.toURI()).path
        val messages = ByteArrayOutputStream()
        val exitCode = K2JVMCompiler().exec(
            PrintStream(messages),
            "-Xplugin=${File("target/classes").absolutePath}",
            "-no-stdlib", "-classpath", stdlib, "-d", out.path, *extra, file.path
        )
        return Result(exitCode, messages.toString(), out)
    }

    /**
     * Foo gives no body for track(), so this source compiles only when the plugin supplies one.
     */
    private val trackable = """
        interface Trackable { fun track(): String }
        class Foo : Trackable
        val tracked: String = Foo().track()
    """

    @Test
    fun packageMeElledexServesOnlyMobius() {
        assertEquals(ExitCode.OK, compile("import me.elledex.mobius").exitCode)
        val other = compile("import me.elledex.other")
        assertEquals(ExitCode.COMPILATION_ERROR, other.exitCode)
        // Lowercasing makes the check independent of the message's capitalization.
        assertTrue("unresolved reference: other" in other.messages.toLowerCase(), other.messages)
        val typed = compile("val s: String = me.elledex.mobius")
        // Assigning to a String fails with inferred type Any, which shows that mobius resolves to
        // an expression of type Any.
        assertTrue("inferred type is Any but String was expected" in typed.messages, typed.messages)
    }

    @Test
    fun trackIsAddedOnlyForRootTrackableWithTrack() {
        val root = compile(trackable)
        assertEquals(ExitCode.OK, root.exitCode, root.messages)

        val notImplemented = "does not implement abstract member"
        // The same code moved into package p leaves track() unimplemented.
        val named = compile("package p\n$trackable")
        assertEquals(ExitCode.COMPILATION_ERROR, named.exitCode)
        assertTrue(notImplemented in named.messages, named.messages)

        // A root Trackable without track() gets no implementation either.
        val withoutTrack = compile("interface Trackable { fun other(): String }\nclass Foo : Trackable")
        assertEquals(ExitCode.COMPILATION_ERROR, withoutTrack.exitCode)
        assertTrue(notImplemented in withoutTrack.messages, withoutTrack.messages)
    }

    @Test
    fun loweringRunsWithIrBackend() {
        val result = compile("import me.elledex.mobius\n$trackable", "-Xuse-ir")
        assertEquals(ExitCode.OK, result.exitCode, result.messages)
        assertTrue(File(result.out, "Foo.class").isFile)
        assertTrue(File(result.out, "Trackable.class").isFile)
    }
}
