package com.belrilix.app.ui.navigation

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.belrilix.app.R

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

/** Вкладки в порядке панели. На панели видны только те, чьи графы зарегистрированы в NavHost. */
private val navItems = listOf(
    NavItem(HomeGraph, Home, R.string.nav_home, R.drawable.home_24px, R.drawable.home_outlined_24px),
    NavItem(AddGraph, AddServer, R.string.nav_add, R.drawable.add_24px, R.drawable.add_24px),
    NavItem(ShareGraph, Share, R.string.nav_share, R.drawable.share_24px, R.drawable.share_outlined_24px),
    NavItem(LogsGraph, Logs, R.string.nav_logs, R.drawable.terminal_24px, R.drawable.terminal_24px),
    NavItem(SettingsGraph, Settings, R.string.nav_settings, R.drawable.settings_24px, R.drawable.settings_outlined_24px),
    NavItem(ProfileGraph, Profile, R.string.nav_profile, R.drawable.person_24px, R.drawable.person_24px),
    NavItem(SupportGraph, Support, R.string.nav_support, R.drawable.support_agent_24px, R.drawable.support_agent_outlined_24px),
)

/**
 * Нижняя панель вкладок. Переход на другую вкладку сохраняет стек текущей; повторное нажатие на
 * открытую вкладку возвращает к её первому экрану.
 */
@Composable
fun AppNavigationBar(navController: NavHostController) {
    // Null until NavHost has set the graph, which the filter below reads.
    val entry by navController.currentBackStackEntryAsState()
    if (entry == null) return
    NavigationBar {
        navItems.filter { navController.graph.findNode(it.graphRoute::class) != null }.forEach { item ->
            val selected = entry?.destination?.hierarchy?.any { it.hasRoute(item.graphRoute::class) } == true
            NavigationBarItem(
                selected = selected,
                onClick = {
                    if (selected) navController.popBackStack(item.startRoute, inclusive = false)
                    else navController.navigateToTab(item.graphRoute)
                },
                icon = {
                    Icon(
                        painterResource(if (selected) item.selectedIconRes else item.unselectedIconRes),
                        contentDescription = null,
                        tint = if (item.preserveIconColor) Color.Unspecified else LocalContentColor.current,
                    )
                },
                label = { Text(stringResource(item.labelResId)) },
            )
        }
    }
}
