/*
 * Exposes the auto-mirrored filled Material back arrow through a getter, so screens share one
 * back-arrow vector.
 */
package com.belrilix.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.ui.graphics.vector.ImageVector

/** Векторные значки Material, общие для экранов. */
object AppIcons {
    val ArrowBack: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
}
