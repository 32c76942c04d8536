package com.belrilix.app.ui.screens.settings

// Черновик настроек провайдеров: следование пресету, выбранные, порядок и режим.
internal data class ProvidersDraft(
    val followPreset: Boolean,
    val selected: List<String>,
    val order: List<String>,
    val multiMode: String,
)
