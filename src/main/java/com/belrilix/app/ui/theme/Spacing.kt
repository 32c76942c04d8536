package com.belrilix.app.ui.theme

import androidx.compose.ui.unit.dp

/** Отступы приложения: шкала с шагом 4 dp. */
object Spacing {
    val xxs = 2.dp
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 20.dp
    val xxl = 24.dp
}
