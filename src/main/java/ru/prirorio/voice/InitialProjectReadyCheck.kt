/*
 * Sets the flag true once the project id is non-blank, and never clears it.
 */
package ru.prirorio.voice

import androidx.compose.runtime.MutableState

private fun MainActivity.checkInitialProjectReady(initialProjectReady: MutableState<Boolean>) { if (recorderViewModel.uiState.projectId.isNotBlank()) initialProjectReady.value = true }
