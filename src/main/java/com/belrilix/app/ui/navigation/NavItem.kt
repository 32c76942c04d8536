package com.belrilix.app.ui.navigation

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** Один пункт нижней навигации. Каждая вкладка — самостоятельный граф со своим стеком. */
private data class NavItem(
    val graphRoute: Any,
    val startRoute: Any,
    @param:StringRes val labelResId: Int,
    @param:DrawableRes val selectedIconRes: Int,
    @param:DrawableRes val unselectedIconRes: Int,
    /** true → иконка как есть; false → заполнение берётся из LocalContentColor (Icon(painter, tint = …)). */
    val preserveIconColor: Boolean = false
)
