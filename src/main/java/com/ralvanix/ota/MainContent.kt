/*
 * Builds the app's root screen: a splash until waitAndNavigate flips a remembered flag, then a
 * Scaffold whose bottom bar has one item per TabBarItem and whose NavHost has one route for the
 * home item's title and one for the upgrade item's title. The selected index lives as LiveData in
 * the activity's bluetoothViewModel. The bar's selection, icons and labels and the top bar all
 * read it, and taps go through TabSelectAction. A second LaunchedEffect keyed on that index
 * navigates when the index changes without a tap, which keeps the NavHost and the bar in step.
 */
package com.ralvanix.ota

import androidx.compose.foundation.layout.padding
import androidx.compose.material.BottomNavigation
import androidx.compose.material.BottomNavigationItem
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.ralvanix.ota.domain.TabBarItem
import com.ralvanix.ota.presentation.components.HomeScreen
import com.ralvanix.ota.presentation.components.SplashScreen
import com.ralvanix.ota.presentation.components.UpgradeScreen

/**
 * The splash for one second, then the top bar, the tab's screen and the tab bar. Routes are the tab
 * titles, and the view model's selected index decides which one shows.
 */
@Composable
internal fun MainContent(
    activity: MainActivity,
    items: List<TabBarItem>,
    homeTabBarItem: TabBarItem,
    upgradeTabBarItem: TabBarItem
) {
    // remember keeps the flag across recompositions, and LaunchedEffect(Unit) starts the wait only
    // once for this composition.
    val navigateToNextScreen = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { waitAndNavigate(navigateToNextScreen) }
    // The early return means nothing below composes during the splash, so the nav controller and
    // Scaffold exist only once the flag is true.
    if (!navigateToNextScreen.value) {
        SplashScreen()
        return
    }
    val navController = rememberNavController()
    // observeAsState is null until the LiveData has a value, and no item shows as selected while
    // it is null.
    val selectedTabIndex = activity.bluetoothViewModel.selectedTabIndex.observeAsState()
    Scaffold(
        topBar = { MainTopBar(selectedTabIndex) },
        bottomBar = {
            BottomNavigation(backgroundColor = colorResource(R.color.FF07A2F9)) {
                // The position in items is the tab index. It must match the view model's index and
                // items[index] below, and each title must also be a route here.
                items.forEachIndexed { index, tabBarItem ->
                    BottomNavigationItem(
                        selected = selectedTabIndex.value == index,
                        onClick = TabSelectAction(activity, index, navController, tabBarItem),
                        icon = { TabBarIconContent(index, tabBarItem, selectedTabIndex) },
                        label = { TabTitle(tabBarItem, index, selectedTabIndex) }
                    )
                }
            }
        }
    ) { padding ->
        NavHost(
            navController,
            startDestination = homeTabBarItem.title,
            modifier = Modifier.padding(padding)
        ) {
            // Routes are the titles, so the two titles must differ and must equal the items'
            // titles for the route check below to match.
            composable(homeTabBarItem.title) {
                HomeScreen(navController, startScan = { activity.requestPermission() })
            }
            composable(upgradeTabBarItem.title) { UpgradeScreen(navController) }
        }
    }
    // An index set elsewhere, such as by a file opened from another app, shows its tab's screen.
    LaunchedEffect(selectedTabIndex.value) {
        // A null index, before the LiveData holds a value, does nothing.
        val index = selectedTabIndex.value ?: return@LaunchedEffect
        // When the current route already is that tab's title, as after a tap that navigated, the
        // action is not run a second time.
        if (navController.currentDestination?.route != items[index].title) {
            TabSelectAction(activity, index, navController, items[index]).invoke()
        }
    }
}
