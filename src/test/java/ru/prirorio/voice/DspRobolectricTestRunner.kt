package ru.prirorio.voice

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * A Robolectric runner for tests that reach the native voice_dsp library. A JVM loads a native
 * library into one class loader only, so SignalsmithProcessor is taken from the test class path,
 * shared with plain JUnit tests, instead of each sandbox's own copy.
 */
class DspRobolectricTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass("ru.prirorio.voice.effects.SignalsmithProcessor").build()
}
