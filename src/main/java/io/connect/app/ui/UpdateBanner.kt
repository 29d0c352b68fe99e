/*
 * Shows an animated update prompt driven by a nullable offer. Each non-null offer is copied into
 * remembered state; the card expands and fades in, and when the offer turns null it shrinks and
 * fades out while still drawing that last copy. Download hands the remembered offer back to the
 * caller, while dismissal only calls its callback, so the banner hides only once the caller clears
 * the offer. Both buttons come from a private pill helper wrapped in Tappable with a press scale.
 */
package io.connect.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.connect.app.R
import io.connect.app.update.UpdateChecker

/**
 * The in-app update banner: a rounded card naming the offered version, with a filled
 * pill to download and an outlined pill to dismiss. It collapses when [offer] is null.
 */
@Composable
fun UpdateBanner(
    offer: UpdateChecker.Offer?,
    onDownload: (UpdateChecker.Offer) -> Unit,
    onDismiss: () -> Unit
) {
    // Hold onto the most recent offer so the banner stays put while the exit animation
    // plays — otherwise it would vanish (losing its title) the instant [offer] clears.
    var shown by remember { mutableStateOf(offer) }
    // This assignment runs during composition, and only non-null offers overwrite shown. For
    // example, offer A followed by null leaves shown as A while the exit plays.
    if (offer != null) shown = offer
    AnimatedVisibility(
        visible = offer != null,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut()
    ) {
        // Gives the content a non-null local. Whenever offer is non-null, the assignment above has
        // already set shown.
        val o = shown ?: return@AnimatedVisibility
        // The 16dp bottom padding sits outside the clipped card, so the gap shrinks away with the
        // card.
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .background(Palette.Surface)
                    .padding(horizontal = 20.dp, vertical = 18.dp)
            ) {
                Text(stringResource(R.string.update_available, o.versionName), style = Type.Title, color = Palette.Ink)
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The lambda captures o, so a tap during the exit animation still reports the
                    // offer that is drawn.
                    BannerPill(stringResource(R.string.update_download), filled = true) { onDownload(o) }
                    BannerPill(stringResource(R.string.update_later), filled = false, onClick = onDismiss)
                }
            }
        }
    }
}

@Composable
private fun BannerPill(text: String, filled: Boolean, onClick: () -> Unit) {
    // The Int argument is a percent, so 50 gives fully rounded ends. Clip and border share this
    // shape so the outline follows the curve.
    val shape = RoundedCornerShape(50)
    Tappable(onClick = onClick, pressed = 0.94f) {
        Box(
            modifier = Modifier
                .clip(shape)
                .background(if (filled) Palette.Ink else Color.Transparent)
                .border(1.5.dp, Palette.Ink, shape)
                .padding(horizontal = 18.dp, vertical = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            // A filled pill has white text on ink; an outlined pill has ink text on a transparent
            // background.
            Text(text, style = Type.Small, color = if (filled) Color.White else Palette.Ink)
        }
    }
}
