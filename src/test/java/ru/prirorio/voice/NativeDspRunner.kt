package ru.prirorio.voice

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import ru.prirorio.voice.effects.OctaveProcessor
import ru.prirorio.voice.effects.SignalsmithProcessor

/**
 * A JVM binds voice_dsp to one class loader only, so Robolectric tests that render audio take the
 * native processors from the test class path, as the plain tests do, instead of the sandbox.
 */
class NativeDspRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).apply {
            listOf(SignalsmithProcessor::class.java, OctaveProcessor::class.java).forEach {
                doNotAcquireClass(it.name)
                doNotAcquireClass(it.name + "\$Companion")
            }
        }.build()
}
