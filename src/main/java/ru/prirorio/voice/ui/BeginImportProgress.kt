package ru.prirorio.voice.ui

fun beginImportProgress(viewModel: RecorderViewModel, index: Int, total: Int){
            // Reuses the success message field to show import position, for example "Импорт 2 из
            // 5".
            viewModel.uiState = viewModel.uiState.copy(importProgress = "Импорт $index из $total")
            }
