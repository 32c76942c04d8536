package com.belrilix.app.ui.screens.setup

/** Описание FAB экрана настройки: подпись, иконка и действие по нажатию. */
internal class SetupFab(
    val labelRes: Int,
    val iconRes: Int,
    val onClick: () -> Unit,
)
