/*
 * Hosts the app's single activity and its Compose shell, a four-item bottom bar over a NavHost
 * with dashboard, closet, agenda and profile screens. Every bar tap first asks SubscriptionManager
 * whether the route's feature is locked. A locked feature sets a label that opens a premium
 * dialog; otherwise the NavController navigates to the route. The current back stack entry is
 * observed as state, so the bar recomposes and highlights the matching route after each
 * navigation. The manager, the dialog label and the controller are all remembered in ModenaApp and
 * shared by the bar, the dialog and the NavHost routes.
 */
package com.example.modena

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.modena.core.subscription.SubscriptionManager
import com.example.modena.ui.agenda.AgendaScreen
import com.example.modena.ui.closet.ClosetScreen
import com.example.modena.ui.dashboard.DashboardScreen
import com.example.modena.ui.profile.ProfileScreen
import com.example.modena.ui.theme.CardSurface
import com.example.modena.ui.theme.DeepNavy
import com.example.modena.ui.theme.ModenaTheme

/**
 * Entry activity whose whole UI is the themed ModenaApp tree.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so content is laid out edge to edge behind the system bars, and
        // the Scaffold's innerPadding then keeps screens clear of the bottom bar.
        enableEdgeToEdge()
        setContent {
            ModenaTheme { ModenaApp() }
        }
    }
}


/**
 * Root composable where all navigation and lock state lives. Plain remember is used for the
 * manager, subscription info and dialog label, so these reset when the activity is recreated, for
 * example on rotation, while rememberNavController keeps the back stack.
 */
@Composable
fun ModenaApp() {
    val context = LocalContext.current
    // Built once for this composition and reused on every recomposition, so the manager is not
    // recreated on each state change.
    val subManager = remember { SubscriptionManager(context) }
    // Read a single time on first composition; because it is remembered, a later change in the
    // manager's data appears only if this state is reassigned.
    var subscriptionInfo by remember { mutableStateOf(subManager.getSubscriptionInfo()) }
    // A null value hides the dialog. A non-null value is the feature label inserted into the
    // dialog text.
    val showLockedDialog = remember { mutableStateOf<String?>(null) } // Feature name or null
    
    val navController = rememberNavController()
    // Observing the back stack as state makes this function recompose after each navigation, and
    // that recomposition refreshes currentRoute and the highlighted bar item.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Before the back stack has an entry, the route falls back to "dashboard", so Home shows as
    // selected on first composition.
    val currentRoute = navBackStackEntry?.destination?.route ?: "dashboard"

    // Each route string must match a composable route in the NavHost below, and currentRoute is
    // compared against it to mark the selected item.
    val bottomNavItems = listOf(
        Triple("dashboard", Icons.Default.Home, "Ana Sayfa"),
        Triple("closet", Icons.Default.Checkroom, "Giyinme Odası"),
        Triple("agenda", Icons.Default.CalendarMonth, "Ajanda"),
        Triple("profile", Icons.Default.Person, "Profil")
    )

    Scaffold(
        bottomBar = {
            Box(modifier = Modifier.fillMaxWidth().background(DeepNavy)) {
                // Top border line
                Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(Color(0xFF534AB7).copy(alpha = 0.3f)))
                
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceAround,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each Triple is destructured into route, icon and label. The index decides
                    // only the layout, and selection always comes from comparing route with
                    // currentRoute.
                    bottomNavItems.forEachIndexed { index, (route, icon, label) ->
                        val isSelected = currentRoute == route

                        // The center button is chosen by position, not route. Reordering
                        // bottomNavItems moves the round button to whatever item lands at index 2.
                        if (index == 2) { // Center Button (Agenda)
                            // clip comes before both background calls, so the base color and the
                            // selected overlay are both cut to the 52 dp circle. When selected,
                            // the second background paints over the first and changes the circle's
                            // color.
                            Box(
                                modifier = Modifier
                                    .size(52.dp)
                                    .clip(CircleShape)
                                    .background(Color(0xFF534AB7))
                                    .then(if (isSelected) Modifier.background(Color(0xFF7B5EA7)) else Modifier),
                                contentAlignment = Alignment.Center
                            ) {
                                // Each route maps to the feature key checked here: closet to
                                // DRESSING_ROOM, agenda to CALENDAR, and every other route to an
                                // empty string. The dialog label is "Giyinme Odası" for closet and
                                // "Ajanda" for any other route.
                                IconButton(onClick = { 
                                    val featureName = if (route == "closet") "DRESSING_ROOM" 
                                                    else if (route == "agenda") "CALENDAR" 
                                                    else ""
                                    if (subManager.isFeatureLocked(featureName)) {
                                        showLockedDialog.value = if (route == "closet") "Giyinme Odası" else "Ajanda"
                                    } else {
                                        // popUpTo("dashboard") with saveState keeps dashboard as
                                        // the single base entry, so switching tabs never stacks
                                        // screens. launchSingleTop stops a repeat tap from pushing
                                        // a second copy, and restoreState brings back the tab's
                                        // saved state.
                                        navController.navigate(route) { popUpTo("dashboard") { saveState = true }; launchSingleTop = true; restoreState = true }
                                    }
                                }) {
                                    // The center icon keeps the same tint whether or not it is
                                    // selected, and only the circle color signals selection.
                                    Icon(icon, label, modifier = Modifier.size(24.dp), tint = Color(0xFFE1BEE7))
                                }
                            }
                        } else {
                            // Side items stack the icon over its label with 2 dp between them,
                            // centered horizontally.
                            Column(
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // This handler is the same as the center button's, so a change to
                                // the feature mapping or navigation options must be made in both
                                // places.
                                IconButton(onClick = { 
                                    val featureName = if (route == "closet") "DRESSING_ROOM" 
                                                    else if (route == "agenda") "CALENDAR" 
                                                    else ""
                                    if (subManager.isFeatureLocked(featureName)) {
                                        showLockedDialog.value = if (route == "closet") "Giyinme Odası" else "Ajanda"
                                    } else {
                                        // Example: with the stack dashboard, closet, tapping
                                        // Ajanda pops closet, saving its state, and pushes agenda.
                                        // Tapping closet again later restores that saved state
                                        // instead of starting the screen fresh.
                                        navController.navigate(route) { popUpTo("dashboard") { saveState = true }; launchSingleTop = true; restoreState = true }
                                    }
                                }) {
                                    // Selected items use the light tint and others use the base
                                    // purple at half alpha. The Text below applies the same rule,
                                    // so icon and label always change together.
                                    Icon(icon, label,
                                        modifier = Modifier.size(22.dp),
                                        tint = if (isSelected) Color(0xFFE1BEE7) else Color(0xFF534AB7).copy(alpha = 0.5f))
                                }
                                // Besides the color, the label switches to SemiBold when selected,
                                // which gives a second selection cue at this small 8 sp size.
                                Text(label,
                                    color = if (isSelected) Color(0xFFE1BEE7) else Color(0xFF534AB7).copy(alpha = 0.5f),
                                    fontSize = 8.sp,
                                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal)
                            }
                        }
                    }
                }
            }
        },
        containerColor = DeepNavy
    ) { innerPadding ->
        if (showLockedDialog.value != null) {
            // The dialog stays visible while the label is non-null. Both dismissing it and
            // pressing "Tamam" reset the label to null.
            AlertDialog(
                onDismissRequest = { showLockedDialog.value = null },
                confirmButton = { TextButton(onClick = { showLockedDialog.value = null }) { Text("Tamam", color = Color(0xFFE1BEE7)) } },
                title = { Text("Premium Özellik", color = Color.White) },
                text = { Text("${showLockedDialog.value} özelliği sadece Premium üyeler içindir. Web sitemizden Gold veya Premium paket alarak bu özelliği açabilirsiniz.", color = Color.White.copy(alpha = 0.7f)) },
                containerColor = CardSurface
            )
        }
        // innerPadding keeps screen content from being drawn under the bottom bar.
        NavHost(
            navController = navController,
            startDestination = "dashboard",
            modifier = Modifier.padding(innerPadding)
        ) {
            composable("dashboard") { 
                // This navigate call has no popUpTo or single-top options, so profile is pushed on
                // top of dashboard.
                DashboardScreen(onProfileClick = { navController.navigate("profile") }) 
            }
            // Neither closet nor agenda checks the subscription here. The lock check runs only in
            // the bar's click handlers, before navigate is called.
            composable("closet") { 
                ClosetScreen() 
            }
            composable("agenda") { 
                AgendaScreen() 
            }
            composable("profile") { 
                // Example for onLogout: the stack dashboard, profile pops up to and including
                // profile, then pushes dashboard without single-top, ending as dashboard,
                // dashboard. onBackClick uses the bar's options instead: from dashboard, profile
                // it pops back to dashboard and reuses that entry.
                ProfileScreen(
                    onLogout = { 
                        navController.navigate("dashboard") { popUpTo("profile") { inclusive = true } }
                    },
                    onBackClick = {
                        navController.navigate("dashboard") { popUpTo("dashboard") { saveState = true }; launchSingleTop = true; restoreState = true }
                    }
                ) 
            }
        }
    }
}
