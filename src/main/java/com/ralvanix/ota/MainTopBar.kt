/*
 * Draws the top app bar, whose title follows the selected tab index: 0 gives the home title, 1 the
 * upgrade title, and any other value, null included, an empty title, shown in white on the
 * R.color.FF07A2F9 background.
 */
package com.ralvanix.ota

import androidx.compose.material.TopAppBar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource

@Composable
internal fun MainTopBar(selectedTabIndex: State<Int?>) {
    val color = Color.White
    val backgroundColor = colorResource(R.color.FF07A2F9)
    TopAppBar(
        title = {
            val title = when (selectedTabIndex.value) {
                0 -> stringResource(R.string.home_title)
                1 -> stringResource(R.string.upgrade_title)
                else -> ""
            }
            Text(
                text = title,
                color = color
            )
        },
        backgroundColor = backgroundColor,
    )
}
