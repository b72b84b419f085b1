package ru.prirorio.voice

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric that leaves voice_dsp's JNI class to the JVM's own class loader: a native library
 * binds to one class loader only, and the plain JUnit DSP tests load it there first.
 */
class NativeDspTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass("ru.prirorio.voice.effects.SignalsmithProcessor")
            .build()
}
