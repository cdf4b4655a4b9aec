/*
 * Shows a tab's icon as selected when the shared selected index equals this tab's index, passing
 * the item's two drawables to TabBarIconView.
 */
package com.ralvanix.ota

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ralvanix.ota.domain.TabBarItem

@Composable
internal fun TabBarIconContent(
    index: Int,
    tabBarItem: TabBarItem,
    selectedTabIndex: State<Int?>
) {
    TabBarIconView(
        selectedTabIndex.value == index,
        selectedIcon = tabBarItem.selectedIcon,
        unselectedIcon = tabBarItem.unselectedIcon
    )
}
