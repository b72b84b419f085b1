package ru.prirorio.voice.ui

/**
 * Replaces uiState with a copy in which only importProgress changes.
 */
fun showImportProgress(viewModel: RecorderViewModel, index: Int, total: Int){
            // Shows the import position, for example "Импорт 2 из 5".
            viewModel.uiState = viewModel.uiState.copy(importProgress = "Импорт $index из $total")
            }
