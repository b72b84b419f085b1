package ru.prirorio.voice

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.util.ReflectionHelpers
import ru.prirorio.voice.effects.OctaveProcessor
import ru.prirorio.voice.effects.SignalsmithProcessor

/**
 * Robolectric's runner for the app's tests. A JVM binds voice_dsp to one class loader only, so the
 * native processors come from the test class path, shared with the plain tests, instead of the
 * sandbox. AndroidViewModelFactory keeps the first test's Application in a static, and FileProvider
 * the first test's shared folders, and with them that test's files: each test starts with none.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).apply {
            listOf(SignalsmithProcessor::class.java, OctaveProcessor::class.java).forEach {
                doNotAcquireClass(it.name)
                // Kotlin keeps companion members in a class of their own. It has to come from the
                // same loader as the processor, or the native binding is split.
                doNotAcquireClass(it.name + "\$Companion")
            }
        }.build()

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        super.beforeTest(sandbox, method, bootstrappedMethod)
        // Cleared after super.beforeTest. The factory then binds to this test's Application
        // instead of the first test's.
        ReflectionHelpers.setStaticField(sandbox.bootstrappedClass<Any>(AndroidViewModelFactory::class.java), "_instance", null)
        // Emptied so FileProvider reads this test's shared folders again rather than keeping the
        // first test's.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(sandbox.bootstrappedClass<Any>(FileProvider::class.java), "sCache").clear()
    }
}
