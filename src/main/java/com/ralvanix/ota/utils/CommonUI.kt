/*
 * Shared Compose helpers: a full-screen loading overlay with a spinner and caption, and a
 * back-press hook that sends system back events to a caller's lambda. The overlay is drawn over
 * whatever sits beneath it in the same parent. The back hook registers one callback with the
 * activity's back dispatcher while it is composed and detaches that callback when it leaves
 * composition.
 */
package com.ralvanix.ota.utils

import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.ralvanix.ota.R

@Composable
fun LoadingView(text: String) {
    // The empty clickable on a full-size box takes every tap, so content beneath the overlay
    // cannot be touched while it is shown.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(onClick = {}),
        contentAlignment = Alignment.TopStart
    ) {
        // Clip comes before background so the 10%-alpha black tint gets the rounded corners.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .clip(RoundedCornerShape(5.dp))
                .background(colorResource(id = R.color.black).copy(alpha = 0.1f))
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(25.dp),
                color = colorResource(id = R.color.FF07A2F9)
            )
            Text(
                text = text,
                color = colorResource(id = R.color.FF07A2F9)
            )
        }
    }
}


@Composable
fun BackHandler(onBack: () -> Unit) {

    val lifecycleOwner = LocalLifecycleOwner.current

    val backDispatcherOwner =
        LocalOnBackPressedDispatcherOwner
            .current

    // remember keeps one callback object, so the instance added to the dispatcher is the same one
    // onDispose removes.
    val backCallback = remember {
        object : OnBackPressedCallback(enabled = true) {
            override fun handleOnBackPressed() {
                onBack()
            }
        }
    }


    // Keyed on the dispatcher owner: if that owner changes, the old callback is removed and it is
    // added to the new dispatcher. Passing the lifecycle owner makes the dispatcher act on it only
    // while that lifecycle is at least STARTED. If there is no owner, nothing is registered.
    DisposableEffect(backDispatcherOwner) {
        backDispatcherOwner?.onBackPressedDispatcher
            ?.addCallback(lifecycleOwner, backCallback)

        onDispose {
            // Without removal, back presses would keep running onBack after this composable is
            // gone.
            backCallback.remove()
        }
    }
}
