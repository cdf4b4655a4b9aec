/*
 * Serves as a tab's click handler: it stores the index in the view model, then navigates to the
 * route named by the tab title, popping back to the graph's start with state saved.
 */
package com.ralvanix.ota

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.ralvanix.ota.domain.TabBarItem

class TabSelectAction(
    private val activity: MainActivity,
    private val index: Int,
    private val navController: NavHostController,
    private val tabBarItem: TabBarItem
) : () -> Unit {
    override fun invoke() {
        activity.bluetoothViewModel.updateSelectedTabIndex(index)
        navController.navigate(tabBarItem.title) {
            popUpTo(navController.graph.findStartDestination().id) {
                saveState = true
            }
            restoreState = true
            // launchSingleTop stops a tap on the current tab from stacking a second copy.
            launchSingleTop = true
        }
    }
}
