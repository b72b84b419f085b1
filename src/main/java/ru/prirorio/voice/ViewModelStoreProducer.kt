/*
 * Supplies the activity's view model store to code that expects a producer function.
 */
package ru.prirorio.voice

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

import kotlin.jvm.functions.Function0

class ViewModelStoreProducer(
    private val activity: ComponentActivity,
) : Function0<ViewModelStore> {
    /**
     * The store is read from the activity on each call.
     */
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
