/*
 * Draws the launch drawable as a splash image that screen readers skip, since it has no content
 * description.
 */
package com.ralvanix.ota.presentation.components

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.ralvanix.ota.R

@Composable
fun SplashScreen() {
    // Crop scales the picture evenly until it covers the image bounds and cuts off whatever spills
    // over.
    Image(
        painter = painterResource(R.drawable.launch),
        contentDescription = null,
        contentScale = ContentScale.Crop
    )
}
