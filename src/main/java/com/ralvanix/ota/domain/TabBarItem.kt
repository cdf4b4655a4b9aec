/*
 * Holds one tab's title plus selected and unselected icon resource ids.
 */
package com.ralvanix.ota.domain

data class TabBarItem(
    val title: String,
    val selectedIcon: Int,
    val unselectedIcon: Int
)
