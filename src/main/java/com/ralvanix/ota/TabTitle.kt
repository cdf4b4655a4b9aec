/*
 * Renders a tab's label at 12 sp, white when its index matches the selected index and black
 * otherwise, including while the selected index is null.
 */
package com.ralvanix.ota

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import com.ralvanix.ota.domain.TabBarItem

@Composable
internal fun TabTitle(
    tabBarItem: TabBarItem,
    index: Int,
    selectedTabIndex: State<Int?>
) {
    val title = tabBarItem.title
    val fontSize = 12.sp
    val color = if (selectedTabIndex.value != index) {
        colorResource(R.color.black)
    } else {
        Color.White
    }
    Text(
        text = title,
        color = color,
        fontSize = fontSize
    )
}
