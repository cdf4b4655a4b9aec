package com.ralvanix.ota

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Picks the icon and tint from isSelected; contentDescription is null, so screen readers skip the
 * icon.
 */
@Composable
fun TabBarIconView(isSelected: Boolean, selectedIcon: Int, unselectedIcon: Int) {
    val tintColor = if (isSelected) colorResource(R.color.white) else colorResource(R.color.black)
    Icon(
        modifier = Modifier.size(20.dp),
        painter = if (isSelected) painterResource(selectedIcon) else painterResource(unselectedIcon),
        contentDescription = null,
        tint = tintColor
    )
}
