/*
 * Draws one row of the firmware file list: the file's base name, plus a check mark when this row's
 * index equals the shared selection. Tapping the row writes its index into that selection, so
 * every row reading it recomposes and the mark moves. The row reads the file list state itself, so
 * call it only with indices inside a non-null list.
 */
package com.ralvanix.ota.presentation.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import com.ralvanix.ota.R

import java.io.File

internal class UpgradeFileItem(
    private val selectedFileIndex: MutableIntState,
    private val fileListState: State<List<String>?>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // clickable comes before padding, so the vertical padding is part of the tappable area.
        val modifier = Modifier.fillMaxWidth()
            .clickable { selectedFileIndex.intValue = index }
            .padding(vertical = 8.dp)
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            val files = fileListState.value!!
            // Keeps only the last path segment, for example "/sdcard/fw/app.bin" becomes
            // "app.bin".
            val fileName = File(files[index]).name
            Text(
                text = fileName,
                modifier = Modifier.padding(start = 8.dp),
                color = Color.Black
            )
            // The weighted spacer fills the leftover width and pushes the check mark to the row's
            // end.
            Spacer(modifier = Modifier.weight(1f))
            // Check mark on the currently selected firmware file
            if (selectedFileIndex.intValue == index) {
                val iconColor = colorResource(R.color.FF07A2F9)
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    tint = iconColor
                )
            }
        }
    }
}
