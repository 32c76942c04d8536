package com.belrilix.app.ui.navigation

import kotlinx.serialization.Serializable

/** Экран QR-сканера */
@Serializable
public data object QrScanner
