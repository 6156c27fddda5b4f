/*
 * Builds the app's single navigation graph and the frame around it: a NavHost that fills the
 * column above an update area and, on top-level tabs, a bottom bar. The current back stack entry's
 * route decides whether the update strip and the tab bar show, and which tab is selected, so all
 * three follow each navigation. Sign-in and registration replace the pre-login stack with home,
 * while tab switches keep home at the bottom. Update state flows from the view model into
 * UpdateHost, and its download and install actions call back into that view model.
 */
package com.renrivio.vpn.ui

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.renrivio.vpn.data.auth.AdminAccess
import com.renrivio.vpn.ui.components.RenrivioBottomBar
import com.renrivio.vpn.ui.components.UpdateHost
import com.renrivio.vpn.ui.screens.admin.AdminScreen
import com.renrivio.vpn.ui.screens.admin.AdminThreadScreen
import com.renrivio.vpn.ui.screens.chat.ChatScreen
import com.renrivio.vpn.ui.screens.invite.InviteScreen
import com.renrivio.vpn.ui.screens.login.LoginScreen
import com.renrivio.vpn.ui.screens.logs.LogsScreen
import com.renrivio.vpn.ui.screens.more.MoreScreen
import com.renrivio.vpn.ui.screens.register.RegisterScreen
import com.renrivio.vpn.ui.screens.routing.RoutingRulesScreen
import com.renrivio.vpn.ui.screens.routing.RoutingScreen
import com.renrivio.vpn.ui.theme.RenrivioTheme
import com.renrivio.vpn.ui.theme.motionDuration

/**
 * Nav host with fade motion. The bottom tab bar appears only on the top-level tabs.
 * Entry: opacity fade in + slight scale up from 99%. Exit: opacity fade out.
 * Pop entry mirrors entry; pop exit adds a slight scale down to 99%.
 */
@Composable
fun AppNavHost(updateViewModel: AppUpdateViewModel = hiltViewModel()) {
    val nav = rememberNavController()
    val duration = motionDuration()
    val backStack by nav.currentBackStackEntryAsState()
    // This is the destination's route pattern, not the filled-in path, so argument routes report
    // their template; it is null until the graph has a current entry.
    val route = backStack?.destination?.route
    val update by updateViewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Keyed on context, so the admin check runs once per context instead of on every
    // recomposition.
    val isAdmin = remember(context) { AdminAccess.isAdminDevice(context) }

    // Re-check for updates when the app comes back to the foreground.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { updateViewModel.onForeground() }

    // Membership in the tab list alone decides whether the bottom bar and the update strip appear.
    val inTabs = route in Routes.tabs
    Column(Modifier.fillMaxSize().background(RenrivioTheme.colors.background)) {
        // The weight lets the host take whatever height is left after the update host and the
        // bottom bar are measured.
        NavHost(
            navController = nav,
            startDestination = Routes.WELCOME,
            modifier = Modifier.weight(1f),
            enterTransition = { fadeIn(tween(duration)) + scaleIn(tween(duration), initialScale = 0.99f) },
            exitTransition = { fadeOut(tween(duration)) },
            popEnterTransition = { fadeIn(tween(duration)) + scaleIn(tween(duration), initialScale = 0.99f) },
            popExitTransition = { fadeOut(tween(duration)) + scaleOut(tween(duration), targetScale = 0.99f) },
        ) {
            composable(Routes.WELCOME) { WelcomeComposable(nav).invoke(this, it) }
            composable(Routes.LOGIN) {
                LoginScreen(
                    onSignedIn = {
                        nav.navigate(Routes.HOME) {
                            // Inclusive popping removes welcome and every screen above it, so Back
                            // from home does not return to the sign-in flow.
                            popUpTo(Routes.WELCOME) { inclusive = true }
                        }
                    },
                    onUseInvite = { nav.navigate(Routes.INVITE) },
                    onBack = { nav.popBackStack() },
                )
            }
            composable(Routes.INVITE) {
                // The invite screen's value becomes the register route's code argument through
                // Routes.register.
                InviteScreen(onContinue = { nav.navigate(Routes.register(it)) }, onBack = { nav.popBackStack() })
            }
            // This literal pattern has to match the path that Routes.register builds, or
            // navigation to registration fails to resolve.
            composable(
                route = "register?code={code}",
                arguments = listOf(navArgument("code") { type = NavType.StringType }),
            ) {
                RegisterScreen(
                    onRegistered = {
                        nav.navigate(Routes.HOME) {
                            // Same stack reset as after sign-in, which also drops the invite and
                            // register entries.
                            popUpTo(Routes.WELCOME) { inclusive = true }
                        }
                    },
                    onBack = { nav.popBackStack() },
                )
            }
            composable(Routes.ADMIN) {
                // Thread id and name travel as route arguments; the thread screen receives only a
                // back callback.
                AdminScreen(onOpenThread = { nav.navigate(Routes.adminThread(it.threadId, it.name)) })
            }
            composable(
                route = Routes.ADMIN_THREAD,
                arguments = listOf(
                    navArgument("threadId") { type = NavType.StringType },
                    navArgument("name") { type = NavType.StringType },
                ),
            ) { AdminThreadScreen(onBack = { nav.popBackStack() }) }
            // The force flag is a boolean that reads as false when absent.
            composable(
                route = "key?force={force}",
                arguments = listOf(navArgument("force", BoolArgument)),
            ) { ActivationComposable(nav).invoke(this, it) }
            composable(Routes.HOME) { HomeComposable(nav).invoke(this, it) }
            // Stats gets no navigation callbacks, so leaving it is possible only through the
            // bottom bar or system Back.
            composable(Routes.STATS, content = ComposableSingletonsAppNavHost.statsScreen)
            composable(Routes.SETTINGS) { SettingsComposable(nav).invoke(this, it) }
            composable(Routes.MORE) { MoreScreen(onOpenChat = ChatNavigation(nav)) }
            composable(Routes.CHAT) { ChatScreen(onBack = { nav.popBackStack() }) }
            composable(Routes.ROUTING) { RoutingScreen(onBack = { nav.popBackStack() }) }
            composable(Routes.ROUTING_RULES) { RoutingRulesScreen(onBack = { nav.popBackStack() }) }
            composable(Routes.LOGS) { LogsScreen(onBack = { nav.popBackStack() }) }
        }
        // The host is composed on every route, but its strip is shown only on tab screens.
        UpdateHost(
            state = update,
            currentVersion = updateViewModel.currentVersion,
            onDownload = updateViewModel::download,
            onInstall = updateViewModel::install,
            showStrip = inTabs,
        )
        if (inTabs) {
            // Tapping the tab that is already selected does nothing, because navigation runs only
            // when the target differs from the current route.
            RenrivioBottomBar(selectedRoute = route, isAdmin = isAdmin) { target ->
                if (target != route) {
                    // Tabs replace each other above home, so Back from any tab returns to home and
                    // the back stack does not grow with every switch.
                    nav.navigate(target) {
                        // Not inclusive, so home itself stays at the bottom of the stack.
                        popUpTo(Routes.HOME)
                        // When the target is home, the pop leaves home on top and single-top
                        // reuses that entry rather than stacking a second copy.
                        launchSingleTop = true
                    }
                }
            }
        }
    }
}
