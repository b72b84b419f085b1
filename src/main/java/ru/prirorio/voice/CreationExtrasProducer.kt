/*
 * Supplies view model creation extras, preferring a caller-given producer and falling back to the
 * activity's defaults.
 */
package ru.prirorio.voice

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

import kotlin.jvm.functions.Function0

class CreationExtrasProducer(
    private val extrasProducer: Function0<CreationExtras?>?,
    private val activity: ComponentActivity,
) : Function0<CreationExtras> {
    /**
     * The fallback applies when the producer is absent or returns null.
     */
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
