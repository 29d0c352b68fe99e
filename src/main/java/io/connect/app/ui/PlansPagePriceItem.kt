/*
 * Renders the price of the plan at the shown page index as AnimatedContent content.
 */
package io.connect.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.connect.app.core.api.PlanOffer
import java.util.Locale

class PlansPagePriceItem(private val plans: List<PlanOffer>) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, page: Int) {
        // getOrNull turns an index past the list, such as 3 with three plans, into null instead of
        // throwing, so it shows a dash like a missing price.
        val plan = plans.getOrNull(page)
        Text(
            text = plan?.price?.let(::formatPrice) ?: "—",
            style = Type.Number, color = Palette.Ink,
        )
    }
}

/** A price as shown on the plans page: whole amounts without decimals, others with two. */
internal fun formatPrice(price: Double): String =
    if (price % 1.0 == 0.0) price.toLong().toString() else String.format(Locale.US, "%.2f", price)
