package ru.prirorio.voice

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import ru.prirorio.voice.effects.SignalsmithProcessor

/**
 * Robolectric's runner, sharing SignalsmithProcessor with the plain JVM tests: its native library
 * can be loaded by one class loader of the JVM only, and the class uses no Android types.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass(SignalsmithProcessor::class.java.name)
            .build()
}
