/*
 * Declares a public class with no members in the ui package.
 */
package ru.prirorio.voice.ui

class TimelineSurfaceKtExternalSyntheticBackport0
