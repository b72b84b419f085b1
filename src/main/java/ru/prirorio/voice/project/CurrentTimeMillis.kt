/*
 * Exposes the system wall clock, in epoch milliseconds, as a function value that takes no
 * arguments.
 */
package ru.prirorio.voice.project

private object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
