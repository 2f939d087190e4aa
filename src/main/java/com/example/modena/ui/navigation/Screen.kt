/*
 * A fixed set of navigation destinations, each pairing the route string used for navigation with a
 * display title.
 */
package com.example.modena.ui.navigation

sealed class Screen(val route: String, val title: String) {
    object Dashboard : Screen("dashboard", "Dashboard")
    object Closet    : Screen("closet",    "Giyinme Odam")
    object Agenda    : Screen("agenda",    "Agenda")
    object Profile   : Screen("profile",   "Profil")
    object Society   : Screen("society",   "Society")
}
